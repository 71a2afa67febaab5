/*
 * Drives GimbalManager through the PlaceManager singleton. Each test starts managers sharing one
 * RecordingVisitListener, reports place entries and exits, waits on the main looper for a count of
 * callbacks, then compares the recorded strings. Started managers are kept so tearDown can stop
 * them, and visits left open are ended so the next test begins with none current.
 */
package co.elsavia.gimbal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import co.elsavia.core.model.RVVisit;

import com.gimbal.android.Gimbal;
import com.gimbal.android.GimbalDebugger;
import com.gimbal.android.Place;
import com.gimbal.android.PlaceManager;
import com.gimbal.android.Visit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GimbalManagerTest {

  private final Application mApp = RuntimeEnvironment.getApplication();
  private final PlaceManager mPlaces = PlaceManager.getInstance();
  /**
   * Keeps one Visit per place id, so a leave ends the very object its enter started; PlaceManager
   * removes visits by equals, which Visit does not override.
   */
  private final Map<String, Visit> mGimbalVisits = new HashMap<>();
  private final List<GimbalManager> mManagers = new ArrayList<>();
  private final RecordingVisitListener mListener = new RecordingVisitListener();

  private GimbalManager startManager() {
    GimbalManager manager = new GimbalManager(mApp);
    mManagers.add(manager);
    manager.setVisitListener(mListener);
    manager.startMonitoring();
    return manager;
  }

  private Visit visit(String placeId) {
    return mGimbalVisits.computeIfAbsent(placeId, id -> new Visit(new Place(id, id)));
  }

  private void enter(String placeId) {
    mPlaces.reportVisitStart(visit(placeId));
  }

  private void leave(String placeId) {
    mPlaces.reportVisitEnd(visit(placeId));
  }

  // The tests share the stand-in PlaceManager.
  @After
  public void tearDown() {
    for (GimbalManager manager : mManagers) {
      manager.stopMonitoring();
    }
    // currentVisits gives a copy, so ending visits inside the loop does not disturb it.
    for (Visit visit : mPlaces.currentVisits()) {
      mPlaces.reportVisitEnd(visit);
    }
  }

  @Test
  public void startHandsOnSettingsAndRebuildsTheVisitInProgress() throws Exception {
    RecordingVisitListener.putMetaData(mApp, "key", true);
    startManager();
    assertEquals("key", Gimbal.getApiKey());
    assertTrue(GimbalDebugger.isBeaconSightingsLoggingEnabled());

    enter("p1");
    mListener.await(3);
    // The current touchpoints and the delivered flag are transient, so the saved visit lacks them;
    // the new manager is expected to restore both while p1 is still current.
    RVVisit rebuilt = startManager().getLatestVisit();
    assertTrue(rebuilt.hasCurrentTouchpoints());
    assertTrue(rebuilt.getDeckWithId("d1").isDelivered());
  }

  @Test
  public void stopMonitoringStopsPlaceEvents() throws Exception {
    GimbalManager manager = startManager();
    assertTrue(mPlaces.isMonitoring());
    manager.stopMonitoring();
    enter("p1");
    // No event is expected here; the wait gives a stray one time to arrive before the final check.
    mListener.await(1);
    manager.startMonitoring();
    enter("p2");
    mListener.await(3);
    assertEquals(List.of("should p2", "location p2", "enter p2"), mListener.mEvents);
  }

  @Test
  public void placeEventsWithoutAVisitListenerAreHandledQuietly() throws Exception {
    GimbalManager manager = startManager();
    enter("p1");
    mListener.await(3);
    manager.removeVisitListener();
    leave("p1");
    enter("p1");
    // Nothing is recorded without a listener, so this waits the full five seconds for a fourth
    // event that should not come.
    mListener.await(4);
    manager.setVisitListener(mListener);
    enter("p2");
    mListener.await(4);
    assertEquals("should p2", mListener.mEvents.get(3));
  }

  @Test
  public void enteringPlacesCreatesAVisitAndLeavingTheLastExpiresIt() throws Exception {
    startManager();
    enter("p1");
    enter("p2");
    leave("p1");
    leave("p2");
    // Only one visit, created at p1: entering p2 adds just a touchpoint, and the visit is left and
    // expires only after p2, the last place, is left.
    mListener.await(8);
    assertEquals(List.of("should p1", "location p1", "enter p1", "enter p2", "exit p1", "exit p2",
        "leave p1", "expire p1"), mListener.mEvents);
  }

  @Test
  public void latestVisitComesFromMemoryElseStorage() throws Exception {
    GimbalManager manager = startManager();
    assertNull(manager.getLatestVisit());
    enter("p1");
    mListener.await(3);
    assertSame(mListener.mVisit, manager.getLatestVisit());
    assertEquals(mListener.mVisit.getId(), startManager().getLatestVisit().getId());
  }

  @Test
  public void refusedVisitsEmptyIdentifiersAndUnknownPlacesGiveNothing() throws Exception {
    startManager();
    mListener.mAccept = false;
    enter("p1");
    mListener.await(1);
    // An empty place identifier is expected to produce no event at all, not even
    // shouldCreateVisit.
    enter("");
    mListener.mAccept = true;
    enter("p2");
    // p3 was never entered and is not a touchpoint, so leaving it gives nothing.
    leave("p3");
    leave("p2");
    mListener.await(7);
    assertEquals(List.of("should p1", "should p2", "location p2", "enter p2", "exit p2", "leave p2",
        "expire p2"), mListener.mEvents);
  }
}
