// Stand-in for the Gimbal SDK: it only records that logging is on.
package com.gimbal.android;

public class GimbalDebugger {

  private static boolean sBeaconSightingsLoggingEnabled;

  public static void enableBeaconSightingsLogging() {
    sBeaconSightingsLoggingEnabled = true;
  }

  public static boolean isBeaconSightingsLoggingEnabled() {
    return sBeaconSightingsLoggingEnabled;
  }
}
