package ads.banner;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.core.UiThread;

/** Follows the app's activities for the SDK: fresh starts and activity ad events. */
public final class LifecycleMonitor implements Application.ActivityLifecycleCallbacks {
	public final ActivityHooks hooks = new ActivityHooks();

	/** A fresh start resumes the install checks of the tracked packages. */
	public static void dispatch() {
		// A zero delay asks for a run now, which moves any later pending run forward.
		InstallCheckScheduler.schedule(0L);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// Posted, so the work runs after the current lifecycle call has returned.
		UiThread.mainHandler.post(new DeferredCallback(this, activity, savedInstanceState));
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Also posted, so the hooks run after the start callback returns.
		UiThread.mainHandler.post(new ActivityStartedTask(hooks, activity));
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
