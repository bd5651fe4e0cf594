package app.core;

import java.util.concurrent.TimeUnit;

import app.res.context.AppContext;

/** Environment constants and services */
public final class AppEnvironment {

	/** The web view user agent, fetched in the background after a five second delay */
	public static final StringPref userAgent = new StringPref(System.getProperty("http.agent") + " (deferred init)", "cached_user_agent") {

		@Override
		public final void fetchValue(final ResultCallback callback) {

			// Runs on a background executor and calls the callback from there.
			final Runnable readUserAgent = new Runnable() {
				@Override
				public void run() {
					// Reads the user agent with the application context.
					callback.onResult(PlatformHelper.getInstance().getUserAgent(AppContext.getContext()));
				}
			};

			Runnable startRead = new Runnable() {
				@Override
				public void run() {
					BackgroundTask.THREAD_POOL_EXECUTOR.execute(readUserAgent);
				}
			};

			// Waits five seconds on the main thread, then passes the lookup to a background
			// executor.
			UiThread.mainHandler.postDelayed(startRead, 5 * 1000);
		}
	};
	
	/** Version code of the Play Store package, or -1 */
	public static final RefreshableValue storeInstalled = new ThrottledValue(
			TimeUnit.HOURS.toMillis(4), new Provider() {
				@Override
				public final Object get() {
					
					// Returns -1 when no application context is held yet.
					return AppContext.context != null ? PackageUtil.getVersionCode("com.android.vending") : -1;
				}
			});
}
