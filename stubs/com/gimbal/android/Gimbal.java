// Stand-in for the Gimbal SDK: it keeps the API key it is given.
package com.gimbal.android;

import android.app.Application;

public class Gimbal {

  private static String sApiKey;

  public static void setApiKey(Application application, String apiKey) {
    sApiKey = apiKey;
  }

  public static String getApiKey() {
    return sApiKey;
  }
}
