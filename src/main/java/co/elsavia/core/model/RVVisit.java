/*
 * Holds one visit's state: the place id that started it, the customer, the times, the touchpoints
 * and decks it may deliver, and the touchpoints occupied now. Lookups scan those lists linearly.
 * save serializes the whole object to one fixed file in the app's files directory, replacing the
 * last one, and getLatestVisit deserializes it. Transient fields, including each deck's delivered
 * flag, come back unset.
 */
package co.elsavia.core.model;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A customer's visit. The latest is kept in the app's files, without its current touchpoints.
 */
public class RVVisit implements Serializable {

  private static final String FILE_NAME = "co.elsavia.core.LATEST_VISIT";

  /**
   * Set once per new object. Deserialization restores the saved id instead of running this
   * initializer, so a read-back visit keeps its id.
   */
  private final String mId = UUID.randomUUID().toString();
  private String mGimbalPlaceId;
  private RVCustomer mCustomer;
  private Date mTimeStamp;
  private Calendar mLastBeaconDetectionTime;
  private List<RVTouchpoint> mTouchpoints = new ArrayList<>();
  private List<RVDeck> mDecks = new ArrayList<>();
  /**
   * Transient, so it is null after getLatestVisit; reach it only through getCurrentTouchpoints,
   * which recreates it empty.
   */
  private transient List<RVTouchpoint> mCurrentTouchpoints;

  public String getId() {
    return mId;
  }

  public String getGimbalPlaceId() {
    return mGimbalPlaceId;
  }

  public void setGimbalPlaceId(String gimbalPlaceId) {
    mGimbalPlaceId = gimbalPlaceId;
  }

  public void setCustomer(RVCustomer customer) {
    mCustomer = customer;
  }

  public void setTimeStamp(Date timeStamp) {
    mTimeStamp = timeStamp;
  }

  public void setLastBeaconDetectionTime(Calendar lastBeaconDetectionTime) {
    mLastBeaconDetectionTime = lastBeaconDetectionTime;
  }

  /**
   * Keeps the caller's list itself, not a copy.
   */
  public void setTouchpoints(List<RVTouchpoint> touchpoints) {
    mTouchpoints = touchpoints;
  }

  public void setDecks(List<RVDeck> decks) {
    mDecks = decks;
  }

  public RVTouchpoint getTouchpointWithGimbalPlaceId(String gimbalPlaceId) {
    for (RVTouchpoint touchpoint : mTouchpoints) {
      // A null argument throws NullPointerException. If ids repeat, the first match is returned,
      // and null means no match.
      if (gimbalPlaceId.equals(touchpoint.getGimbalPlaceId())) {
        return touchpoint;
      }
    }
    return null;
  }

  public boolean hasTouchpointWithGimbalPlaceId(String gimbalPlaceId) {
    return getTouchpointWithGimbalPlaceId(gimbalPlaceId) != null;
  }

  public RVDeck getDeckWithId(String id) {
    for (RVDeck deck : mDecks) {
      // Same rules as the touchpoint lookup.
      if (id.equals(deck.getId())) {
        return deck;
      }
    }
    return null;
  }

  public boolean hasDeckWithId(String id) {
    return getDeckWithId(id) != null;
  }

  private List<RVTouchpoint> getCurrentTouchpoints() {
    if (mCurrentTouchpoints == null) {
      mCurrentTouchpoints = new ArrayList<>();
    }
    return mCurrentTouchpoints;
  }

  public void addToCurrentTouchpoints(RVTouchpoint touchpoint) {
    // RVTouchpoint does not override equals, so this blocks only the same object twice; an
    // equal-valued copy is still added.
    if (!getCurrentTouchpoints().contains(touchpoint)) {
      getCurrentTouchpoints().add(touchpoint);
    }
  }

  public void removeFromCurrentTouchpoints(RVTouchpoint touchpoint) {
    getCurrentTouchpoints().remove(touchpoint);
  }

  public boolean hasCurrentTouchpoints() {
    return !getCurrentTouchpoints().isEmpty();
  }

  public void save(Context context) {
    try (ObjectOutputStream out = new ObjectOutputStream(
        new FileOutputStream(new File(context.getFilesDir(), FILE_NAME)))) {
      out.writeObject(this);
    } catch (IOException e) {
      // The failure is only logged, so callers cannot tell that the visit was not saved.
      Log.e(RVVisit.class.getSimpleName(), "The visit could not be saved", e);
    }
  }

  public static RVVisit getLatestVisit(Context context) {
    try (ObjectInputStream in = new ObjectInputStream(
        new FileInputStream(new File(context.getFilesDir(), FILE_NAME)))) {
      return (RVVisit) in.readObject();
    } catch (IOException | ClassNotFoundException e) {
      // Also null when nothing was saved yet, since a missing file raises FileNotFoundException,
      // which is an IOException.
      return null;
    }
  }
}
