/*
 * Gives one customer id per installation: the first call stores a random UUID in private shared
 * preferences, and later calls read it back, each wrapping it in a new RVCustomer.
 */
package co.elsavia.core.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.UUID;

public class RVCustomer implements Serializable {

  private static final String PREFERENCES = "co.elsavia.core.CUSTOMER";
  private static final String ID = "id";

  private final String mId;

  private RVCustomer(String id) {
    mId = id;
  }

  public static RVCustomer getCustomer(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    String id = preferences.getString(ID, null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      preferences.edit().putString(ID, id).apply();
    }
    return new RVCustomer(id);
  }
}
