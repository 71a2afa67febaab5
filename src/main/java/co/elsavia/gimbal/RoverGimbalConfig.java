/*
 * Reads the Gimbal API key from the manifest meta-data; null when the bundle or the key is
 * missing.
 */
package co.elsavia.gimbal;

import android.content.Context;
import android.os.Bundle;

import co.elsavia.core.RoverConfig;

public class RoverGimbalConfig {

  public static String getApiKey(Context context) {
    Bundle metaData = RoverConfig.getMetaData(context);
    return metaData == null ? null : metaData.getString("co.elsavia.gimbal.API_KEY");
  }
}
