package ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import java.util.List;

import app.model.EventType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

// A class of its own: the library starts activities through the first test's Application, and
// only that test's instrumentation records them.
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest extends TrackingTestBase {

	@Test
	public void installAfterAClickWithAsLaunchesTheAppAsTimed() {
		// soon is clicked during the test; the other three are placed in the map with their click
		// times.
		String soon = "com.example.soon", now = "com.example.now", late = "com.example.late", plain = "com.example.plain";
		long t = System.currentTimeMillis();
		// now was clicked 90 s ago with as=1, late 20 minutes ago with as=1, and plain 90 s ago
		// with as=0.
		sender.tracker.trackingMap.put(now, state(0, t - 90000, "banner", "as=1"));
		sender.tracker.trackingMap.put(late, state(0, t - 20 * MIN, "banner", "as=1"));
		sender.tracker.trackingMap.put(plain, state(0, t - 90000, "banner", "as=0"));
		for (String pkg : List.of(soon, now, late, plain)) {
			install(pkg, 5000L, true);
		}
		sender.recordClick(soon, "banner", "x=2&as=1");
		pass();
		assertEquals(EventType.INSTALL, last(soon).type);
		assertEquals(EventType.INSTALL, last(late).type);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// On this pass only now is launched, because its click is already more than 60 s old.
		assertEquals(new ComponentName(now, now + ".Main"), app.getNextStartedActivity().getComponent());
		assertNull(app.getNextStartedActivity());
		// soon, clicked at the start, is not launched after 55 s but is launched after 60 s.
		idleFor(55000);
		assertNull(app.getNextStartedActivity());
		idleFor(5000);
		assertEquals(new ComponentName(soon, soon + ".Main"), app.getNextStartedActivity().getComponent());
		// Nothing else is launched: late's click is too old and plain has as=0.
		idleFor(HOUR);
		assertNull(app.getNextStartedActivity());
	}
}
