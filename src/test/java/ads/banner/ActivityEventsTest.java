package ads.banner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import adserver.AdServerStub;
import ads.banner.model.AdEvent;
import app.mediation.EventStore;
import app.model.AppEvent;
import app.model.EventType;
import app.model.InstallState;
import testutil.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class ActivityEventsTest {
	public static class TargetActivity extends Activity {
	}

	public static class OtherActivity extends Activity {
	}

	/**
	 * Encodes one ACTIVITY_STARTED event for ad 1001 as Base64 without line breaks; className is a
	 * regular expression matched against the started activity.
	 */
	static String event(String className, boolean expected) {
		AdEvent event = new AdEvent();
		event.trigger = AdEvent.Trigger.ACTIVITY_STARTED;
		event.adId = "1001";
		AdEvent.Payload payload = new AdEvent.Payload();
		payload.className = className;
		payload.expected = expected;
		// valueCase 7 selects the payload as the event's value.
		event.valueCase = 7;
		event.value = payload;
		return Base64.encodeToString(event.toByteArray(), Base64.NO_WRAP);
	}

	/** All in one method: the start registers its activity callbacks on the first test's application. */
	@Test
	public void startedActivitiesShowTheirConfiguredInterstitialsAndFreshStartsCheckInstalls() throws Exception {
		TestSdk.start();
		// The stub's configuration lists ad 1001, which is the ad the events refer to.
		AdServerStub server = TestSdk.server("network INTERSTITIAL HOUSE 1 1001\napp INTERSTITIAL com.example.game 1\n");
		// Events are separated by spaces: TargetActivity's event is expected, while any activity
		// with Other in its name is not.
		TestSdk.setExt("adevents", event(".*\\$TargetActivity", true) + " " + event(".*Other.*", false));

		// A fresh start checks the tracked packages: the installed one gets its INSTALL event.
		InstallState.Builder state = InstallState.DEFAULT_INSTANCE.toBuilder();
		// copyOnWrite comes before writing through state.instance, as the builder's own setters
		// do.
		state.copyOnWrite();
		((InstallState) state.instance).timestamp = System.currentTimeMillis();
		AppEventSender.getInstance().tracker.trackingMap.put("com.example.tracked", state.build());
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.tracked";
		info.firstInstallTime = 1234567L;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

		// The baseline count of stored records; starting OtherActivity must not add any.
		int records = EventStore.getInstance().records.size();
		// setup() without a Bundle is a fresh start, and a fresh start runs the install check.
		Robolectric.buildActivity(OtherActivity.class).setup();
		TestSdk.waitFor(() -> server.received("ev").size() == 1);
		AppEvent sent = (AppEvent) server.received("ev").get(0);
		assertEquals(EventType.INSTALL, sent.type);
		assertEquals(1234567L, sent.installTime);
		assertEquals(records, EventStore.getInstance().records.size());
		assertNull(ShadowDialog.getLatestDialog());

		// A restored start does not check: the removal is not seen before the next timed check.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.tracked");
		// Passing a Bundle makes this a restored start, which skips the check.
		Robolectric.buildActivity(OtherActivity.class).setup(new Bundle());
		// Drains the work, waits, then drains again, so a late check would already have sent its
		// event.
		TestSdk.waitFor(() -> true);
		Thread.sleep(500);
		TestSdk.waitFor(() -> true);
		assertEquals(1, server.received("ev").size());

		// The expected TargetActivity event shows the interstitial and stores exactly one record.
		Robolectric.buildActivity(TargetActivity.class).setup();
		TestSdk.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(records + 1, EventStore.getInstance().records.size());

		// The payload's expected flag must match: expected=false events never show.
		TestSdk.setExt("adevents", event(".*\\$TargetActivity", false));
		// The same activity with expected=false must leave both the records and the latest dialog
		// unchanged.
		Robolectric.buildActivity(TargetActivity.class).setup();
		TestSdk.waitFor(() -> true);
		assertEquals(records + 1, EventStore.getInstance().records.size());
		assertSame(dialog, ShadowDialog.getLatestDialog());
		server.stop();
	}
}
