/*
 * Reads the app manifest's meta-data bundle from PackageManager, and from it the debug logging
 * flag. The flag is false when the bundle or the key is missing, and an unknown package name also
 * gives a null bundle.
 */
package co.elsavia.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class RoverConfig {

  public static boolean isDebugLoggingEnabled(Context context) {
    Bundle metaData = getMetaData(context);
    return metaData != null && metaData.getBoolean("co.elsavia.core.DEBUG_LOGGING_ENABLED", false);
  }

  public static Bundle getMetaData(Context context) {
    try {
      return context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }
}
