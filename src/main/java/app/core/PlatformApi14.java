/*
 * Adds nothing to the API 13 helper; every call is inherited.
 */
package app.core;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class PlatformApi14 extends PlatformApi13 {
}
