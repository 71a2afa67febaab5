/*
 * Plays one scripted scenario and prints each callback: it sets the manifest meta-data, starts a
 * GimbalManager with a recording listener, enters two places and leaves both, then checks the
 * eighth callback.
 */
package co.elsavia.gimbal;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.gimbal.android.Place;
import com.gimbal.android.PlaceManager;
import com.gimbal.android.Visit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Run with {@code mvn test -Dtest=GimbalExample}: two places entered, then left.
 */
@RunWith(RobolectricTestRunner.class)
public class GimbalExample {

  @Test
  public void run() throws InterruptedException {
    Application app = RuntimeEnvironment.getApplication();
    RecordingVisitListener.putMetaData(app, "example-api-key", true);
    GimbalManager manager = new GimbalManager(app);
    RecordingVisitListener listener = new RecordingVisitListener();
    manager.setVisitListener(listener);
    manager.startMonitoring();

    Visit p1 = new Visit(new Place("p1", "Lobby"));
    Visit p2 = new Visit(new Place("p2", "Shop"));
    PlaceManager places = PlaceManager.getInstance();
    places.reportVisitStart(p1);
    places.reportVisitStart(p2);
    // p2 stays occupied after p1 is left, so the visit should not end yet.
    places.reportVisitEnd(p1);
    places.reportVisitEnd(p2);
    listener.await(8);
    // Index 7, the eighth event, is expected to name p1, where the visit began, even though p2 was
    // left last.
    assertEquals("expire p1", listener.mEvents.get(7));
  }
}
