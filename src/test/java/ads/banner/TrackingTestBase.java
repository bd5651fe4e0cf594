package ads.banner;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServerStub;
import app.model.AppEvent;
import app.model.EventType;
import app.model.InstallState;
import app.res.context.AppContext;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowPackageManager;
import testutil.TestSdk;

/** Starts the library, its ad server stand-in and an empty tracking state for each test. */
public abstract class TrackingTestBase {
	/**
	 * Milliseconds: MIN is 60000 and HOUR is 3600000.
	 */
	static final long MIN = 60000L, HOUR = 60 * MIN;
	AppEventSender sender;
	AdServerStub server;
	ShadowPackageManager pm;

	@Before
	public void setUp() throws Exception {
		TestSdk.start();
		sender = AppEventSender.getInstance();
		server = TestSdk.server(null);
		pm = shadowOf(AppContext.context.getPackageManager());
		// The main looper's queue is wiped between test methods, and with it the pending check.
		InstallCheckScheduler.pendingAt = -1;
		InstallCheckScheduler.running = false;
		// Iterates over a copy of the keys, so removing entries does not change the key set being
		// walked.
		for (Object key : new ArrayList<>(sender.tracker.trackingMap.keySet())) {
			sender.tracker.trackingMap.remove(key);
		}
		sender.pendingEvents.clear();
	}

	@After
	public void tearDown() {
		// Lets a running check finish before this test's server stops, so the check cannot outlive
		// the server.
		TestSdk.waitFor(() -> !InstallCheckScheduler.running);
		server.stop();
	}

	void install(String pkg, long firstInstall, boolean launcher) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.firstInstallTime = firstInstall;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		pm.installPackage(info);
		// A launcher app also gets a main activity with a MAIN/LAUNCHER filter, so launcher-intent
		// queries find it.
		if (launcher) {
			ComponentName main = new ComponentName(pkg, pkg + ".Main");
			pm.addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			pm.addIntentFilterForActivity(main, filter);
		}
	}

	static InstallState state(int state, long timestamp, String param1, String param2) {
		InstallState s = new InstallState();
		s.state = state;
		s.timestamp = timestamp;
		s.param1 = param1;
		s.param2 = param2;
		return s;
	}

	/**
	 * Walks a toArray copy rather than the list itself, which the stub may still append to.
	 */
	static List<AppEvent> of(List<?> events, String pkg) {
		List<AppEvent> out = new ArrayList<>();
		for (Object e : events.toArray()) {
			if (pkg.equals(((AppEvent) e).key)) {
				out.add((AppEvent) e);
			}
		}
		return out;
	}

	List<EventType> sent(String pkg) {
		List<EventType> types = new ArrayList<>();
		for (AppEvent e : of(server.received("ev"), pkg)) {
			types.add(e.type);
		}
		return types;
	}

	/**
	 * Throws if no event was sent for pkg.
	 */
	AppEvent last(String pkg) {
		List<AppEvent> events = of(server.received("ev"), pkg);
		return events.get(events.size() - 1);
	}

	/** Runs the main looper until the running check is done and its events are sent. */
	void pass() {
		TestSdk.waitFor(() -> !InstallCheckScheduler.running && sender.pendingEvents.isEmpty());
	}

	/**
	 * Advances the main looper's clock by ms and runs whatever falls due.
	 */
	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	InstallState tracked(String pkg) {
		return (InstallState) sender.tracker.trackingMap.get(pkg);
	}
}
