/*
 * Turns Gimbal place events into visit and touchpoint events. Each Gimbal visit start or end is
 * posted to a dedicated background thread and matched by Gimbal place identifier against the
 * touchpoints of the latest RVVisit. The match either creates a new visit, enters a touchpoint or
 * exits one. These changes are saved, and the enter, exit and expiry callbacks run on the main
 * thread while the background thread blocks until each returns, so they arrive in event order.
 */
package co.elsavia.gimbal;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import co.elsavia.core.IVisitManager;
import co.elsavia.core.RoverConfig;
import co.elsavia.core.model.RVCustomer;
import co.elsavia.core.model.RVTouchpoint;
import co.elsavia.core.model.RVVisit;

import com.gimbal.android.Gimbal;
import com.gimbal.android.GimbalDebugger;
import com.gimbal.android.PlaceEventListener;
import com.gimbal.android.PlaceManager;
import com.gimbal.android.Visit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class GimbalManager implements IVisitManager {

  public static final String TAG = GimbalManager.class.getSimpleName();

  private IVisitListener mVisitListener;
  private Context mContext;
  private PlaceManager mPlaceManager;

  /**
   * Cached latest visit; null means getLatestVisit reads it again from storage. It is written on
   * the background thread and cleared on the main thread.
   */
  private RVVisit mLatestVisit;
  private PlaceEventListener mPlaceEventListener;

  private Handler mMainHandler;
  private Handler mGimbalManagerHandler;
  /**
   * Handshake between executeOnMainThread and the runnable it posts: the runnable sets it once its
   * callback returns, and the waiter resets it to false. One flag is enough because only the
   * single background thread calls executeOnMainThread, one call at a time.
   */
  private final AtomicBoolean mDone = new AtomicBoolean(false);

  private boolean mDebugLoggingEnabled;

  public GimbalManager(Application application) {
    mDebugLoggingEnabled = RoverConfig.isDebugLoggingEnabled(application.getApplicationContext());
    mContext = application.getApplicationContext();
    // Must run before setPlaceEventListener, because the listener posts every event to
    // mGimbalManagerHandler.
    initHandlerThread();
    Gimbal.setApiKey(application, RoverGimbalConfig.getApiKey(mContext));
    if (mDebugLoggingEnabled) {
      GimbalDebugger.enableBeaconSightingsLogging();
    }

    mPlaceManager = PlaceManager.getInstance();
    setPlaceEventListener();
    // Restores the current touchpoints of the stored latest visit from visits Gimbal already
    // reports as in progress. It neither saves nor calls the listener.
    checkCurrentVisits();
  }

  private void setPlaceEventListener() {

    final GimbalManager self = this;
    mPlaceEventListener = new PlaceEventListener() {
      @Override
      public void onVisitStart(final Visit visit) {
        if (mDebugLoggingEnabled) {
          Log.d(TAG, "Visit started for " + visit.getPlace().getName());
        }
        Runnable visitStartRunnable = new Runnable() {
          @Override
          public void run() {
            if (mDebugLoggingEnabled) {
              Log.d(TAG, "Executing visitStartRunnable for " + visit.getPlace().getName());
            }
            String placeId = visit.getPlace().getIdentifier();
            if (TextUtils.isEmpty(placeId)) {
              return;
            }
            // getLatestVisit fills mLatestVisit, so the direct field reads after it are non-null.
            // A stored visit whose touchpoints have all been exited fails the last test, so
            // arriving at one of its places starts a new visit instead.
            if (getLatestVisit() != null && mLatestVisit.hasTouchpointWithGimbalPlaceId(placeId)
                && mLatestVisit.hasCurrentTouchpoints()) {
              if (mDebugLoggingEnabled) {
                Log.d(TAG, "The latest visit is not null and we have a valid touchpoint");
              }
              enterTouchpoint(self, placeId);
            } else {
              createVisit(self, placeId);
            }
          }
        };

        // Keeps the blocking executeOnMainThread calls off the thread Gimbal uses for callbacks,
        // and handles start and end events one at a time in arrival order.
        mGimbalManagerHandler.post(visitStartRunnable);
      }

      @Override
      public void onVisitEnd(final Visit visit) {
        if (mDebugLoggingEnabled) {
          Log.d(TAG, "Visit ended for " + visit.getPlace().getName());
        }
        Runnable visitEndRunnable = new Runnable() {
          @Override
          public void run() {
            if (mDebugLoggingEnabled) {
              Log.d(TAG, "Executing visitEndRunnable for " + visit.getPlace().getName());
            }
            String placeId = visit.getPlace().getIdentifier();
            if (TextUtils.isEmpty(placeId)) {
              return;
            }
            // Exits for places that are not touchpoints of the latest visit are ignored; no visit
            // is created here.
            if (getLatestVisit() != null && mLatestVisit.hasTouchpointWithGimbalPlaceId(placeId)) {
              exitTouchpoint(self, placeId);
            }
          }
        };

        mGimbalManagerHandler.post(visitEndRunnable);
      }
    };

    mPlaceManager.addListener(mPlaceEventListener);
  }

  private void checkCurrentVisits() {
    List<Visit> currentVisits = mPlaceManager.currentVisits();
    if (!currentVisits.isEmpty() && getLatestVisit() != null) {
      for (Visit currentVisit : currentVisits) {
        String placeId = currentVisit.getPlace().getIdentifier();
        if (TextUtils.isEmpty(placeId)) {
          continue;
        }
        RVTouchpoint currentTouchpoint = mLatestVisit.getTouchpointWithGimbalPlaceId(placeId);
        if (currentTouchpoint != null) {
          mLatestVisit.addToCurrentTouchpoints(currentTouchpoint);
          // The deck is marked delivered only when the touchpoint names a deck and the visit holds
          // a deck with that id, since getDeckWithId is dereferenced directly.
          if (currentTouchpoint.hasDeck() && mLatestVisit.hasDeckWithId(currentTouchpoint.getDeckId())) {
            mLatestVisit.getDeckWithId(currentTouchpoint.getDeckId()).setDelivered(true);
          }
        }
      }
    }
  }

  private void createVisit(final GimbalManager self, String placeId) {
    if (mDebugLoggingEnabled) {
      Log.d(TAG, "Attempting to create a new visit");
    }
    Calendar now = Calendar.getInstance();
    final RVVisit newVisit = new RVVisit();
    newVisit.setGimbalPlaceId(placeId);
    newVisit.setCustomer(RVCustomer.getCustomer(mContext));
    newVisit.setTimeStamp(now.getTime());
    newVisit.setLastBeaconDetectionTime(now);

    // shouldCreateVisit runs on the background thread, unlike the other callbacks. Without a
    // listener, or if it declines, the new visit is dropped and mLatestVisit keeps its old value.
    if (mVisitListener != null && mVisitListener.shouldCreateVisit(this, newVisit)) {
      if (mDebugLoggingEnabled) {
        Log.d(TAG, "New visit was created with ID " + newVisit.getId());
      }
      mLatestVisit = newVisit;
      // Blocks until onEnterLocation returns, so the listener sees the location entry before the
      // touchpoint entry that follows.
      executeOnMainThread(new Runnable() {
        @Override
        public void run() {
          // Inside an anonymous Runnable, this is the runnable itself, the same monitor
          // executeOnMainThread waits on. As a lambda, this would be the GimbalManager and the
          // waiter could wait forever.
          synchronized (this) {
            if (mVisitListener != null) {
              mVisitListener.onEnterLocation(self, mLatestVisit);
            }
            mDone.set(true);
            notify();
          }
        }
      });

      enterTouchpoint(self, placeId);
      // Saves the new visit even when enterTouchpoint found no matching touchpoint and saved
      // nothing.
      mLatestVisit.save(mContext);
    }
  }

  private void enterTouchpoint(final GimbalManager self, String placeId) {
    RVTouchpoint enteredTouchpoint = mLatestVisit.getTouchpointWithGimbalPlaceId(placeId);
    if (enteredTouchpoint != null) {
      mLatestVisit.addToCurrentTouchpoints(enteredTouchpoint);
      mLatestVisit.setLastBeaconDetectionTime(Calendar.getInstance());
      mLatestVisit.save(mContext);

      // The listener takes lists, so the single touchpoint is wrapped in a one-element list.
      final List<RVTouchpoint> enteredTouchpoints = new ArrayList<>();
      enteredTouchpoints.add(enteredTouchpoint);

      executeOnMainThread(new Runnable() {
        @Override
        public void run() {
          synchronized (this) {
            if (mVisitListener != null) {
              mVisitListener.onEnterTouchpoints(self, enteredTouchpoints, mLatestVisit);
            }
            mDone.set(true);
            notify();
          }
        }
      });
    }
  }

  private void exitTouchpoint(final GimbalManager self, String placeId) {
    RVTouchpoint exitedTouchpoint = mLatestVisit.getTouchpointWithGimbalPlaceId(placeId);
    if (exitedTouchpoint != null) {
      mLatestVisit.removeFromCurrentTouchpoints(exitedTouchpoint);
      mLatestVisit.setLastBeaconDetectionTime(Calendar.getInstance());
      mLatestVisit.save(mContext);

      final List<RVTouchpoint> exitedTouchpoints = new ArrayList<>();
      exitedTouchpoints.add(exitedTouchpoint);

      executeOnMainThread(new Runnable() {
        @Override
        public void run() {
          synchronized (this) {
            if (mVisitListener != null) {
              mVisitListener.onExitTouchpoints(self, exitedTouchpoints, mLatestVisit);
            }
            mDone.set(true);
            notify();
          }
        }
      });

      // When the last current touchpoint is gone, a second blocking call reports the location as
      // possibly exited and the visit as expired, after the exit callback.
      if (!mLatestVisit.hasCurrentTouchpoints()) {
        executeOnMainThread(new Runnable() {
          @Override
          public void run() {
            synchronized (this) {
              if (mVisitListener != null) {
                mVisitListener.onPotentiallyExitLocation(self, mLatestVisit);
                mVisitListener.onVisitExpire(self, mLatestVisit);
              }
              // After this, the next getLatestVisit reads the stored visit back through
              // RVVisit.getLatestVisit.
              mLatestVisit = null;
              mDone.set(true);
              notify();
            }
          }
        });
      }
    }
  }

  @Override
  public void setVisitListener(IVisitListener visitListener) {
    mVisitListener = visitListener;
  }

  @Override
  public void removeVisitListener() {
    mVisitListener = null;
  }

  @Override
  public boolean hasVisitListener() {
    return mVisitListener != null;
  }

  @Override
  public RVVisit getLatestVisit() {
    if (mLatestVisit == null) {
      mLatestVisit = RVVisit.getLatestVisit(mContext);
    }
    return mLatestVisit;
  }

  @Override
  public void startMonitoring() {
    // Gimbal monitoring is started only when not already running, but the listener is reattached
    // either way.
    if (mPlaceManager != null && !mPlaceManager.isMonitoring()) {
      if (mDebugLoggingEnabled) {
        Log.d(TAG, "Gimbal will start monitoring");
      }
      mPlaceManager.startMonitoring();
    }
    if (mPlaceManager != null) {
      // Re-added after stopMonitoring, never twice.
      mPlaceManager.removeListener(mPlaceEventListener);
      mPlaceManager.addListener(mPlaceEventListener);
    }
  }

  @Override
  public void stopMonitoring() {
    if (mPlaceManager != null) {
      if (mDebugLoggingEnabled) {
        Log.d(TAG, "Rover will stop listening to Gimbal events");
      }
      // Only detaches the listener; Gimbal monitoring keeps running, and startMonitoring
      // reattaches it.
      mPlaceManager.removeListener(mPlaceEventListener);
    }
  }

  private void initHandlerThread() {
    mMainHandler = new Handler(Looper.getMainLooper());
    // A single looper thread handles every place event in order, so the visit state is changed by
    // one background thread at a time.
    HandlerThread thread =
        new HandlerThread("GimbalManagerThread", Process.THREAD_PRIORITY_URGENT_DISPLAY);
    thread.start();
    mGimbalManagerHandler = new Handler(thread.getLooper());
  }

  // Posts the runnable to the main thread and blocks until it signals completion through mDone.
  private void executeOnMainThread(Runnable runnable) {
    // Must be called off the main thread, since the main looper cannot run the posted runnable
    // while its own thread waits here.
    try {
      mMainHandler.post(runnable);
      synchronized (runnable) {
        // Looping on mDone covers a runnable that finishes before the wait starts, as well as
        // spurious wakeups.
        while (!mDone.get()) {
          runnable.wait();
        }
        mDone.set(false);
      }
    } catch (Exception e) {
      if (mDebugLoggingEnabled) {
        Log.e(TAG, runnable + " interrupted", e);
      }
    }
  }
}
