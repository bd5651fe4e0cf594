/*
 * Tests InterstitialController against a local ad server: loading a house interstitial, showing it
 * in a dialog and closing it with its button, NO_FILL after networks fail or time out,
 * "unavailable" for a config with no interstitial or a blocked id, and closing when the activity
 * is destroyed. Listener calls land in heard as strings; each test starts its own server, and
 * tearDown opens any held gate before stopping it.
 */
package app.mediation;

import static app.mediation.MediatedBannerTest.events;
import static app.mediation.MediatedBannerTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import adserver.AdServerStub;
import ads.banner.AdCache;
import app.ads.AdConfig;
import app.ads.AdRequestListener;
import app.ads.proto.StatBatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import testutil.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class InterstitialControllerTest {
	final List<String> heard = new ArrayList<>();
	final AdRequestListener listener = new AdRequestListener() {
		public void onAdLoaded() {
			heard.add("loaded");
		}

		public void onAdFailed(Reason reason) {
			heard.add("failed " + reason);
		}

		public void onMediationUnavailable() {
			heard.add("unavailable");
		}

		public void onAdClosed() {
			heard.add("closed");
		}
	};
	ActivityController<Activity> activity;
	AdServerStub server;
	/**
	 * Starts at zero, so tearDown can count it down when no request was held.
	 */
	CountDownLatch gate = new CountDownLatch(0);

	@Before
	public void setUp() {
		MediatedBannerTest.restart();
		activity = Robolectric.buildActivity(Activity.class).setup();
	}

	@After
	public void tearDown() {
		gate.countDown();
		server.stop();
	}

	InterstitialController create(int id) {
		return InterstitialController.create(activity.get(), new AdConfig(id, true, true), listener);
	}

	@Test
	public void loadsShowsDialogAndCloses() throws Exception {
		// One HOUSE interstitial network with weight 1 and unit "1001", and one app for the ba
		// path to answer with.
		server = TestSdk.server("network INTERSTITIAL HOUSE 1 1001\napp INTERSTITIAL com.example.racing 1");
		InterstitialController controller = create(1001);
		TestSdk.waitFor(() -> !heard.isEmpty());
		assertEquals(List.of("loaded"), heard);
		assertNull(ShadowDialog.getLatestDialog());

		assertTrue(controller.show());
		// The dialog opens after show returns, so the test waits for the slot to reach OPENED.
		TestSdk.waitFor(() -> controller.slotQueue.current.state == InterstitialSlot.SlotState.OPENED);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// In the dialog's layout, child 0 shows the app's package and child 1 is the view clicked
		// to close it.
		ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("com.example.racing", ((TextView) layout.getChildAt(0)).getText().toString());
		assertEquals(List.of("req:LOADED", "HOUSE:SHOWN"), events(controller.slotId));

		layout.getChildAt(1).performClick();
		TestSdk.waitFor(() -> heard.size() == 2);
		assertEquals(List.of("loaded", "closed"), heard);
		assertFalse(dialog.isShowing());
		assertTrue(controller.closed);
		// A closed controller refuses show, the record goes out with its two events, and no
		// further callback comes.
		assertFalse(controller.show());
		TestSdk.waitFor(() -> server.received("stat").size() == 1);
		assertEquals(2, ((StatBatch) server.received("stat").get(0)).records.get(0).events.size());
		assertEquals(List.of("loaded", "closed"), heard);
	}

	@Test
	public void noFillComesOnceAfterTheWaitForATimedOutNetwork() throws Exception {
		// With these two networks and no app line, the load ends in NO_FILL, the controller closes
		// and its record goes out with three events.
		server = TestSdk.server("network INTERSTITIAL ADMOB 1 admob-unit\nnetwork INTERSTITIAL HOUSE 1 1001");
		InterstitialController empty = create(1001);
		TestSdk.waitFor(() -> !heard.isEmpty());
		assertEquals(List.of("failed NO_FILL"), heard);
		assertTrue(empty.closed);
		TestSdk.waitFor(() -> server.received("stat").size() == 1);
		assertEquals(3, ((StatBatch) server.received("stat").get(0)).records.get(0).events.size());

		// Adds an app and drops the first line, the ADMOB network, so the next config lists only
		// HOUSE with something to show.
		server.data.add(new String[] {"app", "INTERSTITIAL", "com.example.racing", "1"});
		server.data.remove(0);
		TestSdk.setExt("medinloti", "1000");
		TestSdk.setExt("medinwati", "4000");
		// Answers on the ba path now wait for the gate, so the HOUSE load hangs.
		gate = MediatedBannerTest.hold(server, "ba");
		heard.clear();
		InterstitialController slow = create(1002);
		// The clock is read once the slot exists, so the times below count from the request.
		TestSdk.waitFor(() -> slow.slotQueue.slots.size() == 1);
		long requestedAt = SystemClock.uptimeMillis();
		// The hanging network is marked TIMEOUT by 1.5 s, yet NO_FILL is heard only between 4.5 s
		// and 5.5 s.
		idleUntil(requestedAt + 1500);
		assertEquals(List.of("req:LOADED", "HOUSE:TIMEOUT"), events(slow.slotId));
		idleUntil(requestedAt + 4500);
		assertTrue(heard.isEmpty());
		idleUntil(requestedAt + 5500);
		assertEquals(List.of("failed NO_FILL"), heard);
		// The late answer still reaches AdCache, but even 20 s later there is no second callback
		// and show refuses.
		gate.countDown();
		TestSdk.waitFor(() -> AdCache.instance.entries.size() == 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(List.of("failed NO_FILL"), heard);
		assertFalse(slow.show());
	}

	@Test
	public void emptyOrBlockedConfigIsUnavailable() throws Exception {
		server = TestSdk.server("network BANNER HOUSE 1 1001");
		InterstitialController empty = create(1001);
		TestSdk.waitFor(() -> !heard.isEmpty());
		assertTrue(empty.closed);

		// With "5 1002" stored, the test expects ids 5 and 1002 blocked and 1001 not; the finally
		// block removes the value so later tests see no block list.
		TestSdk.setExt("medadids", "5 1002");
		try {
			assertTrue(BlockList.INSTANCE.isBlocked(new AdConfig(5, true, false)));
			assertFalse(BlockList.INSTANCE.isBlocked(new AdConfig(1001, true, true)));
			InterstitialController blocked = create(1002);
			TestSdk.waitFor(() -> heard.size() == 2);
			// A blocked id gets no slot id, and EventStore creates no record for it.
			assertNull(blocked.slotId);
			assertNull(EventStore.getInstance().createRecord(new AdConfig(1002, true, true),
					ads.sdk.proto.AdFormat.BANNER));
		} finally {
			TestSdk.setExt("medadids", null);
		}
		assertFalse(BlockList.INSTANCE.isBlocked(new AdConfig(5, true, true)));
		// Both the BANNER-only config and the blocked id report unavailable, and only the first
		// one sent a conf request.
		assertEquals(List.of("unavailable", "unavailable"), heard);
		assertEquals(1, server.received("conf").size());
	}

	@Test
	public void destroyingTheActivityClosesTheController() throws Exception {
		server = TestSdk.server("network INTERSTITIAL HOUSE 1 1001\napp INTERSTITIAL com.example.racing 1");
		InterstitialController loading = create(1001);
		// Destroying the activity mid-load closes the controller at once; the config fetch still
		// lands in ConfigCache, but no callback or slot follows.
		activity.pause().stop().destroy();
		assertTrue(loading.closed);
		TestSdk.waitFor(() -> ConfigCache.instance.entries.size() == 1);
		assertTrue(heard.isEmpty());
		assertTrue(loading.slotQueue.slots.isEmpty());

		activity = Robolectric.buildActivity(Activity.class).setup();
		InterstitialController loaded = create(1001);
		TestSdk.waitFor(() -> !heard.isEmpty());
		InterstitialSlot slot = loaded.slotQueue.current;
		// Destroying after the load sets the slot DESTROYED, and show then opens no dialog.
		activity.pause().stop().destroy();
		assertTrue(loaded.closed);
		assertEquals(InterstitialSlot.SlotState.DESTROYED, slot.state);
		assertFalse(loaded.show());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
