package app.res.context;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import ads.banner.InstallReferrerFetcher;
import ads.banner.InstalledAppsStats;
import ads.banner.LifecycleMonitor;
import app.core.AppEnvironment;
import app.core.AppProperties;
import app.core.DensityUtil;
import app.core.PrefsInitTask;
import app.core.SdkPrefs;

/** The application context held by the SDK, its logging, and its start. */
public final class AppContext {

	public static final String TAG = "AdsSdk";

	/** The application context, null until init. */
	public static Context context;

	public static Context getContext() {
		return context;
	}

	public static void logWarning(String message) {
		Log.w(TAG, message);
	}

	public static void logError(String message, Throwable t) {
		Log.e(TAG, message, t);
	}

	/**
	 * Starts the SDK: loads the preferences in the background, reads the app properties, refreshes
	 * the timed values and starts the activity and install referrer tracking. Later calls do
	 * nothing.
	 */
	public static synchronized void init(Context ctx) {
		// Only the first call starts anything; synchronized stops two concurrent calls from both
		// passing this check.
		if (context != null) {
			return;
		}
		// The application context is kept, so an activity is never held; the Application cast
		// below depends on it.
		context = ctx.getApplicationContext();
		DensityUtil.scale = context.getResources().getDisplayMetrics().density;
		// Marked LOADING before the loader thread starts, so readers can tell that the preferences
		// are not ready yet.
		SdkPrefs.INSTANCE.state = SdkPrefs.State.LOADING;
		new Thread(new PrefsInitTask(SdkPrefs.INSTANCE), "SdkPrefsInit").start();
		AppProperties.instance = new AppProperties();
		AppEnvironment.userAgent.refresh();
		AppEnvironment.storeInstalled.refresh();
		InstalledAppsStats.INSTANCE.refresh();
		((Application) context).registerActivityLifecycleCallbacks(new LifecycleMonitor());
		// Called only to create the fetcher; the instance it returns is not kept.
		InstallReferrerFetcher.getInstance(context);
	}
}
