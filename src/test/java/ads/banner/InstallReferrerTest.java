package ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.time.Duration;

import app.core.PrefsStore;
import app.core.SdkPrefs;
import app.res.context.AppContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import store.ReferrerServiceStub;
import testutil.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
	static final String ATTEMPTS = "install_referrer_attempts";

	static PrefsStore prefs() {
		return SdkPrefs.INSTANCE.getSdkPrefs();
	}

	/** The sdk store as a restarted process reads it from its file. */
	static PrefsStore reread() {
		// Idles the main looper for 200 ms so that pending writes reach the file before it is
		// reread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		PrefsStore stored = new PrefsStore(prefs().file);
		stored.load();
		return stored;
	}

	static InstallReferrerFetcher settled() {
		InstallReferrerFetcher fetcher = new InstallReferrerFetcher(AppContext.context);
		// Waits until the connection attempt ends, whether or not it succeeded.
		TestSdk.waitFor(() -> fetcher.connectedLatch.getCount() == 0);
		return fetcher;
	}

	/** Installs the store with its referrer service, as on a device that has it. */
	static ReferrerServiceStub installStore() throws Exception {
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		store.versionCode = 84000000;
		ShadowPackageManager packageManager = shadowOf(AppContext.context.getPackageManager());
		packageManager.installPackage(store);
		ComponentName component = new ComponentName(store.packageName,
				"com.google.android.finsky.externalreferrer.GetInstallReferrerService");
		packageManager.addServiceIfNotPresent(component);
		packageManager.addIntentFilterForService(component,
				new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
		ReferrerServiceStub service = new ReferrerServiceStub();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component, service);
		return service;
	}

	@Test
	public void attemptsStopAfterFiveAndStoredDetailsNeedNoConnection() throws Exception {
		TestSdk.start();
		// The start makes attempt 1, and each new fetcher adds one more.
		TestSdk.waitFor(() -> prefs().getInt(ATTEMPTS, 0) == 1);
		for (int attempt = 2; attempt <= 5; attempt++) {
			int expected = attempt;
			new InstallReferrerFetcher(AppContext.context);
			TestSdk.waitFor(() -> prefs().getInt(ATTEMPTS, 0) == expected);
		}
		// The store appears only after five attempts, so nothing is fetched or stored.
		ReferrerServiceStub store = installStore();
		String app = AppContext.context.getPackageName();
		store.hold(app, "utm_source=late", 1700000000, 1700000100);
		assertNull(settled().referrerDetails);
		assertEquals(5, prefs().getInt(ATTEMPTS, 0));
		// The count of 5 holds in the file as well as in memory.
		TestSdk.waitFor(() -> reread().getInt(ATTEMPTS, 0) == 5);
		assertNull(reread().getString("install_referrer", null));

		// Removing the count lets the next fetcher connect again.
		prefs().edit().remove(ATTEMPTS).apply();
		store.hold(app, "utm_source=test", 1700000200, 1700000300);
		InstallReferrerFetcher fetched = settled();
		assertEquals("utm_source=test", fetched.referrerDetails.installReferrer);
		TestSdk.waitFor(() -> "utm_source=test".equals(reread().getString("install_referrer", null)));
		// The click and install-begin timestamps are stored exactly as the service gave them.
		assertEquals(1700000200, reread().getLong("referrer_click_timestamp", 0));
		assertEquals(1700000300, reread().getLong("install_begin_timestamp", 0));

		// Stored details win over a live connection: the service's new values are ignored.
		store.hold(app, "utm_source=other", 1700000400, 1700000500);
		InstallReferrerFetcher restarted = settled();
		assertEquals("utm_source=test", restarted.referrerDetails.installReferrer);
		assertEquals(1700000200, restarted.referrerDetails.referrerClickTimestamp);
		assertEquals(1700000300, restarted.referrerDetails.installBeginTimestamp);
		// The count restarted at 1 after the reset, and the fetcher holding stored details did not
		// add to it.
		assertEquals(1, prefs().getInt(ATTEMPTS, 0));
	}
}
