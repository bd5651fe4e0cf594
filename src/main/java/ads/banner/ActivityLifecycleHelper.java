/*
 * Keeps a static map from each registered callback object to the activity it follows. One
 * Application-level forwarder, on an activity's destroy, pause or resume, calls the matching
 * method of each callback mapped to that activity. register installs the forwarder when it first
 * sees an application, or a different one. Created, started, stopped and save-state events are
 * ignored. The map is read and changed only inside synchronized static methods.
 */
package ads.banner;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Forwards one activity's destroy, pause and resume to the callbacks registered for it. */
public final class ActivityLifecycleHelper {

	public interface ActivityLifecycleCallbacks {
		void onActivityDestroyed();

		void onActivityPaused();

		void onActivityResumed();
	}

	/**
	 * Keyed by callback, so registering the same callback again moves it to the new activity
	 * instead of adding a second entry.
	 */
	public static final Map<ActivityLifecycleCallbacks, Activity> registered =
			new HashMap<ActivityLifecycleCallbacks, Activity>();
	/**
	 * The application the forwarder was last registered with; register compares against it to
	 * register the forwarder only on a change.
	 */
	public static Application application;

	public static final Application.ActivityLifecycleCallbacks forwarder =
			new Application.ActivityLifecycleCallbacks() {
				@Override
				public void onActivityDestroyed(Activity activity) {
					for (ActivityLifecycleCallbacks c : callbacksOf(activity)) {
						c.onActivityDestroyed();
					}
				}

				@Override
				public void onActivityPaused(Activity activity) {
					for (ActivityLifecycleCallbacks c : callbacksOf(activity)) {
						c.onActivityPaused();
					}
				}

				@Override
				public void onActivityResumed(Activity activity) {
					for (ActivityLifecycleCallbacks c : callbacksOf(activity)) {
						c.onActivityResumed();
					}
				}

				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				}

				@Override
				public void onActivityStarted(Activity activity) {
				}

				@Override
				public void onActivityStopped(Activity activity) {
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				}
			};

	/** A copy, so callbacks may unregister while they run. */
	public static synchronized ArrayList<ActivityLifecycleCallbacks> callbacksOf(Activity activity) {
		ArrayList<ActivityLifecycleCallbacks> result = new ArrayList<ActivityLifecycleCallbacks>();
		for (Map.Entry<ActivityLifecycleCallbacks, Activity> e : registered.entrySet()) {
			// Activities are matched by identity, so a recreated activity does not receive the
			// callbacks registered for the old instance.
			if (e.getValue() == activity) {
				result.add(e.getKey());
			}
		}
		return result;
	}

	public static synchronized void register(Activity activity, ActivityLifecycleCallbacks callbacks) {
		if (application != activity.getApplication()) {
			application = activity.getApplication();
			application.registerActivityLifecycleCallbacks(forwarder);
		}
		registered.put(callbacks, activity);
	}

	public static synchronized void unregister(ActivityLifecycleCallbacks callbacks) {
		registered.remove(callbacks);
	}
}
