package app.core;

import android.annotation.TargetApi;

/**
 * Adds nothing beyond API 13 behaviour.
 */
@TargetApi(14)
public class PlatformApi14 extends PlatformApi13 {
}
