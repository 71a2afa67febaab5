// Stands in for the Gimbal SDK, which no registry here serves.
package com.gimbal.android;

public abstract class PlaceEventListener {

  public void onVisitStart(Visit visit) {
  }

  public void onVisitEnd(Visit visit) {
  }
}
