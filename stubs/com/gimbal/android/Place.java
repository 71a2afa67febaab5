// Stand-in for the Gimbal SDK.
package com.gimbal.android;

public class Place {

  private final String mIdentifier;
  private final String mName;

  public Place(String identifier, String name) {
    mIdentifier = identifier;
    mName = name;
  }

  public String getIdentifier() {
    return mIdentifier;
  }

  public String getName() {
    return mName;
  }
}
