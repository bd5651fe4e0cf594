/*
 * Runnable that, when run, sends an activity-started event for one activity through the shared
 * event router, filtered to payloads expecting that activity.
 */
package ads.banner;

import ads.banner.model.AdEvent;
import android.app.Activity;

public final class ActivityStartedTask implements Runnable {

	public final Activity activity;

	public ActivityStartedTask(ActivityHooks hooks, Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		EventRouter router = EventRouter.instance();
		router.dispatch(activity, AdEvent.Trigger.ACTIVITY_STARTED, new ActivityHooks.ActivityMatcher(activity, true));
	}
}
