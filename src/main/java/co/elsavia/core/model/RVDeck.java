package co.elsavia.core.model;

import java.io.Serializable;

/**
 * A deck that a touchpoint delivers. Whether it was delivered is not stored.
 */
public class RVDeck implements Serializable {

  private final String mId;
  /**
   * A saved visit reads back with this false, so it has to be set again.
   */
  private transient boolean mDelivered;

  public RVDeck(String id) {
    mId = id;
  }

  public String getId() {
    return mId;
  }

  public boolean isDelivered() {
    return mDelivered;
  }

  public void setDelivered(boolean delivered) {
    mDelivered = delivered;
  }
}
