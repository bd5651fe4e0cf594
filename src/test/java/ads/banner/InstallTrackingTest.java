package ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import java.util.List;

import app.model.AppEvent;
import app.model.EventType;
import app.model.InstallState;
import app.res.context.AppContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testutil.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class InstallTrackingTest extends TrackingTestBase {

	@Test
	public void bannerClickIsTrackedUntilTheFinalCheck() {
		String pkg = "com.example.tracked";
		Application app = (Application) AppContext.context;
		// Clicking a server banner starts tracking pkg in state 0, with param1 "banner".
		new ServerAdLoader(app, null, pkg).createAd(100, 50).view.performClick();
		pass();
		assertEquals(List.of(EventType.CLICK), sent(pkg));
		assertEquals("banner", last(pkg).param1);
		assertEquals(0, tracked(pkg).state);

		install(pkg, 1234567000L, false);
		// The check within 30 s sees the install and sends INSTALL carrying the first install
		// time.
		idleFor(30000);
		pass();
		assertEquals(List.of(EventType.CLICK, EventType.INSTALL), sent(pkg));
		assertEquals(1234567000L, last(pkg).installTime);
		assertEquals(1, tracked(pkg).state);

		pm.removePackage(pkg);
		idleFor(30000);
		pass();
		assertEquals(EventType.UNINSTALL, last(pkg).type);
		assertEquals(2, tracked(pkg).state);

		// A state 27 hours old gets its FINAL_CHECK on the next run and then leaves the map.
		long old = System.currentTimeMillis() - 27 * HOUR;
		sender.tracker.trackingMap.put(pkg, state(2, old, "banner", null));
		InstallCheckScheduler.schedule(0);
		pass();
		assertEquals(EventType.FINAL_CHECK, last(pkg).type);
		assertFalse(last(pkg).installed);
		// param2 is time=<click seconds>&delta=<seconds since click>; 27 hours gives 97200, with a
		// minute of slack allowed.
		String[] times = last(pkg).param2.split("&delta=");
		assertEquals("time=" + old / 1000, times[0]);
		long delta = Long.parseLong(times[1]);
		assertTrue(delta >= 27 * 3600 && delta < 27 * 3600 + 60);
		assertNull(tracked(pkg));
	}

	@Test
	public void failedSendsRetryAndQueueAndMapSurviveARestart() {
		// Sends fail with 500, so events stay queued.
		server.status = 500;
		String done = "com.example.done", waiting = "com.example.waiting";
		long now = System.currentTimeMillis();
		sender.tracker.trackingMap.put(done, state(0, now - 27 * HOUR, "banner", null));
		InstallCheckScheduler.schedule(0);
		// The check runs with nothing left to track; below, 450000 ms is the 7.5-minute retry.
		TestSdk.waitFor(() -> !InstallCheckScheduler.running && !sender.pendingEvents.isEmpty());
		// Nothing left to check: a failed send still retries after 7.5 minutes.
		assertEquals(450000L, InstallCheckScheduler.pendingAt - SystemClock.elapsedRealtime());
		assertTrue(sent(done).isEmpty());

		sender.tracker.trackingMap.put(waiting, state(0, now - 10 * MIN, "banner", "p"));
		InstallCheckScheduler.schedule(0);
		// waiting was clicked 10 minutes ago, so it is polled in 120000 ms, which replaces the
		// longer retry.
		TestSdk.waitFor(() -> !InstallCheckScheduler.running);
		// A shorter polling delay is kept.
		assertEquals(120000L, InstallCheckScheduler.pendingAt - SystemClock.elapsedRealtime());

		// New instances read the queue and the tracking map back from storage.
		AppEventSender restarted = new AppEventSender();
		assertEquals(1, restarted.pendingEvents.size());
		AppEvent queued = (AppEvent) restarted.pendingEvents.get(0);
		assertEquals(done, queued.key);
		assertEquals(EventType.FINAL_CHECK, queued.type);
		InstallState kept = (InstallState) new InstallTracker().trackingMap.get(waiting);
		assertEquals(now - 10 * MIN, kept.timestamp);
		assertEquals("p", kept.param2);
		// done left the map with its final check, so only waiting remains.
		assertEquals(1, new InstallTracker().trackingMap.size());

		server.status = 200;
		// A later request does not postpone the pending check.
		InstallCheckScheduler.schedule(HOUR);
		// The check is still 120 s away, so it runs here even though an hour was requested.
		idleFor(120000);
		pass();
		assertEquals(List.of(EventType.FINAL_CHECK), sent(done));
		assertEquals(0, new AppEventSender().pendingEvents.size());
	}

	@Test
	public void clickRules() {
		String pending = "com.example.pending", back = "com.example.back", installed = "com.example.installed",
				future = "com.example.future";
		long now = System.currentTimeMillis();
		// pending was clicked 90.1 s ago, back and future are stamped an hour ahead, and installed
		// is 27 hours old.
		sender.tracker.trackingMap.put(pending, state(0, now - 90100, "first", null));
		sender.tracker.trackingMap.put(back, state(0, now + HOUR, "first", null));
		sender.tracker.trackingMap.put(installed, state(1, now - 27 * HOUR, "first", null));
		sender.tracker.trackingMap.put(future, state(0, now + HOUR, "first", null));
		install(installed, 1000L, false);
		// A new click replaces a pending one: CANCELED_CLICK for the old click, then CLICK for the
		// new.
		sender.recordClick(pending, "second", "p");
		sender.recordClick(back, "second", null);
		sender.recordClick(installed, "second", null);
		pass();
		assertEquals(List.of(EventType.CANCELED_CLICK, EventType.CLICK), sent(pending));
		AppEvent canceled = of(server.received("ev"), pending).get(0);
		assertEquals("first", canceled.param1);
		// delta is in whole seconds: 90100 ms gives 90.
		assertEquals("time=" + (now - 90100) / 1000 + "&delta=90", canceled.param2);
		assertEquals("second", last(pending).param1);
		assertEquals("p", last(pending).param2);
		assertEquals("p", tracked(pending).param2);
		assertEquals("second", tracked(pending).param1);
		assertTrue(tracked(pending).timestamp >= now);

		assertEquals(EventType.CANCELED_CLICK, of(server.received("ev"), back).get(0).type);
		// A click stamped in the future gives a delta of 0, never a negative value.
		assertTrue(of(server.received("ev"), back).get(0).param2.endsWith("&delta=0"));
		// A check restamps a click from the future to its own time.
		assertTrue(tracked(future).timestamp < now + MIN);

		// A click on an installed package only checks it: here the final check, with the flag.
		assertEquals(List.of(EventType.FINAL_CHECK), sent(installed));
		// The flag is true because the package is still installed at the final check.
		assertTrue(last(installed).installed);
	}
}
