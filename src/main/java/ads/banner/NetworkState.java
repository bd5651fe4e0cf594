/*
 * Reports whether the device is online by asking the app context's ConnectivityManager for the
 * active network on each call; the enum holds the single instance.
 */
package ads.banner;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.res.context.AppContext;

/** Whether the device is online. */
public enum NetworkState {
	INSTANCE;

	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) AppContext.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service or no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
