// Stand-in for the Gimbal SDK.
package com.gimbal.android;

public abstract class PlaceEventListener {

  public void onVisitStart(Visit visit) {
  }

  public void onVisitEnd(Visit visit) {
  }
}
