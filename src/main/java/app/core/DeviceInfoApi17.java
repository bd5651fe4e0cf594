/*
 * Reports the CPU count from the Java runtime and the WebView default user agent, deferring to the
 * parent class when that lookup throws.
 */
package app.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class DeviceInfoApi17 extends NotificationCompatBase {

	@Override
	public final int getProcessorCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	@Override
	public final String getUserAgent(Context context) {
		// Any Throwable, including errors while setting up WebView, falls back to the superclass
		// value.
		try {
			return WebSettings.getDefaultUserAgent(context);
		} catch (Throwable e) {
			// Fall back
			return super.getUserAgent(context);
		}
	}

}
