// Stand-in for the Gimbal SDK.
package com.gimbal.android;

public class Visit {

  private final Place mPlace;

  public Visit(Place place) {
    mPlace = place;
  }

  public Place getPlace() {
    return mPlace;
  }
}
