// Stand-in for the Gimbal SDK: no beacons, but while monitoring is on, reportVisitStart and
// reportVisitEnd tell the listeners of a visit.
package com.gimbal.android;

import java.util.ArrayList;
import java.util.List;

public class PlaceManager {

  private static final PlaceManager INSTANCE = new PlaceManager();

  private final List<PlaceEventListener> mListeners = new ArrayList<>();
  private final List<Visit> mCurrentVisits = new ArrayList<>();
  private boolean mMonitoring;

  public static PlaceManager getInstance() {
    return INSTANCE;
  }

  public void addListener(PlaceEventListener listener) {
    mListeners.add(listener);
  }

  public void removeListener(PlaceEventListener listener) {
    mListeners.remove(listener);
  }

  public boolean isMonitoring() {
    return mMonitoring;
  }

  /**
   * In this stub it only sets a flag, with no detection; the Gimbal SDK's call starts monitoring
   * for place visits.
   */
  public void startMonitoring() {
    mMonitoring = true;
  }

  public List<Visit> currentVisits() {
    return new ArrayList<>(mCurrentVisits);
  }

  public void reportVisitStart(Visit visit) {
    if (mMonitoring) {
      mCurrentVisits.add(visit);
      for (PlaceEventListener listener : mListeners) {
        listener.onVisitStart(visit);
      }
    }
  }

  public void reportVisitEnd(Visit visit) {
    if (mMonitoring) {
      mCurrentVisits.remove(visit);
      for (PlaceEventListener listener : mListeners) {
        listener.onVisitEnd(visit);
      }
    }
  }
}
