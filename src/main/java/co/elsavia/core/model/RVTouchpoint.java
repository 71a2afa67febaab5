package co.elsavia.core.model;

import java.io.Serializable;

/**
 * A place of a visit, with the id of the deck it delivers, or null.
 */
public class RVTouchpoint implements Serializable {

  private final String mGimbalPlaceId;
  private final String mDeckId;

  /**
   * There is no equals, so touchpoints in lists compare by identity.
   */
  public RVTouchpoint(String gimbalPlaceId, String deckId) {
    mGimbalPlaceId = gimbalPlaceId;
    mDeckId = deckId;
  }

  public String getGimbalPlaceId() {
    return mGimbalPlaceId;
  }

  public String getDeckId() {
    return mDeckId;
  }

  /**
   * Only a touchpoint with a deck id can deliver a deck.
   */
  public boolean hasDeck() {
    return mDeckId != null;
  }
}
