/*
 * Holds a tracking flag and a filter that passes an ad event only when its activity payload has
 * the wanted flag and a class pattern matching one activity.
 */
package ads.banner;

import ads.banner.model.AdEvent;
import android.app.Activity;

public final class ActivityHooks {

	public boolean tracking;

	public static final class ActivityMatcher implements EventRouter.Filter {

		public final String className;
		public final boolean expected;

		public ActivityMatcher(Activity activity, boolean expected) {
			this.className = activity.getClass().getName();
			this.expected = expected;
		}

		@Override
		public final boolean matches(AdEvent t) {
			// case 7 holds the activity payload; other cases fall back to the default one
			AdEvent.Payload payload = t.valueCase == 7 ? (AdEvent.Payload) t.value : AdEvent.Payload.DEFAULT;
			if (expected != payload.expected)
				return false;
			// The payload's class name acts as a regular expression, so one pattern can match
			// several activity classes.
			if (!className.matches(payload.className))
				return false;
			return true;
		}
	}
}
