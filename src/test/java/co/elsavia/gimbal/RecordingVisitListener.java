/*
 * Tests toggle mAccept, read mVisit and mEvents, and call await before checking. Callbacks are
 * compared as exact strings, so a thread prefix or a different first touchpoint makes a check
 * fail.
 */
package co.elsavia.gimbal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import co.elsavia.core.IVisitManager;
import co.elsavia.core.model.RVDeck;
import co.elsavia.core.model.RVTouchpoint;
import co.elsavia.core.model.RVVisit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK core's part: it gives new visits touchpoints at p1 (with deck d1) and p2, as its server
 * would, and records and prints each callback.
 */
class RecordingVisitListener implements IVisitManager.IVisitListener {

  /**
   * Copy-on-write, so a callback on another thread can add while the test thread reads.
   */
  final List<String> mEvents = new CopyOnWriteArrayList<>();
  volatile boolean mAccept = true;
  /**
   * Set on entering a location, so tests can compare it with getLatestVisit.
   */
  RVVisit mVisit;

  // As the app's manifest would.
  static void putMetaData(Application app, String apiKey, boolean debugLoggingEnabled) {
    Bundle metaData = new Bundle();
    metaData.putString("co.elsavia.gimbal.API_KEY", apiKey);
    metaData.putBoolean("co.elsavia.core.DEBUG_LOGGING_ENABLED", debugLoggingEnabled);
    // Writes into Robolectric's package info, where RoverConfig.getMetaData reads it through
    // getApplicationInfo.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .applicationInfo.metaData = metaData;
  }

  @Override
  public boolean shouldCreateVisit(IVisitManager manager, RVVisit visit) {
    // Set before the answer, so even a refused visit gets them; both lists are immutable.
    visit.setTouchpoints(List.of(new RVTouchpoint("p1", "d1"), new RVTouchpoint("p2", null)));
    visit.setDecks(List.of(new RVDeck("d1")));
    mEvents.add("should " + visit.getGimbalPlaceId());
    return mAccept;
  }

  @Override
  public void onEnterLocation(IVisitManager manager, RVVisit visit) {
    mVisit = visit;
    record("location " + visit.getGimbalPlaceId(), visit);
  }

  @Override
  public void onEnterTouchpoints(IVisitManager manager, List<RVTouchpoint> touchpoints, RVVisit visit) {
    // Names only the first touchpoint of the list.
    record("enter " + touchpoints.get(0).getGimbalPlaceId(), visit);
  }

  @Override
  public void onExitTouchpoints(IVisitManager manager, List<RVTouchpoint> touchpoints, RVVisit visit) {
    record("exit " + touchpoints.get(0).getGimbalPlaceId(), visit);
  }

  @Override
  public void onPotentiallyExitLocation(IVisitManager manager, RVVisit visit) {
    record("leave " + visit.getGimbalPlaceId(), visit);
  }

  @Override
  public void onVisitExpire(IVisitManager manager, RVVisit visit) {
    record("expire " + visit.getGimbalPlaceId(), visit);
  }

  private void record(String event, RVVisit visit) {
    System.out.println(event + " (visit " + visit.getId() + ")");
    // The prefix makes any callback that is not on the main looper's thread fail the exact-string
    // checks.
    mEvents.add(Looper.getMainLooper().isCurrentThread() ? event : "off main thread: " + event);
  }

  // Runs the main looper until the given number of events has arrived, for at most five seconds.
  void await(int count) throws InterruptedException {
    // 250 rounds of 20 ms make the five seconds. Running out just returns, leaving the failure to
    // the test's assertion.
    for (int i = 0; i < 250 && mEvents.size() < count; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }
}
