package ads.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import app.core.PrefsStore;
import app.core.SdkPrefs;
import app.res.context.AppContext;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testutil.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
	static final String ATTEMPTS = "install_referrer_attempts";

	@After
	public void tearDown() {
		System.clearProperty("install.referrer");
	}

	static PrefsStore prefs() {
		return SdkPrefs.INSTANCE.getSdkPrefs();
	}

	/** The sdk store as a restarted process reads it from its file. */
	static PrefsStore reread() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		PrefsStore stored = new PrefsStore(prefs().file);
		stored.load();
		return stored;
	}

	static InstallReferrerFetcher settled() {
		InstallReferrerFetcher fetcher = new InstallReferrerFetcher(AppContext.context);
		TestSdk.waitFor(() -> fetcher.connectedLatch.getCount() == 0);
		return fetcher;
	}

	@Test
	public void attemptsStopAfterFiveAndStoredDetailsNeedNoConnection() {
		TestSdk.start();
		TestSdk.waitFor(() -> prefs().getInt(ATTEMPTS, 0) == 1);
		for (int attempt = 2; attempt <= 5; attempt++) {
			int expected = attempt;
			new InstallReferrerFetcher(AppContext.context);
			TestSdk.waitFor(() -> prefs().getInt(ATTEMPTS, 0) == expected);
		}
		System.setProperty("install.referrer", "utm_source=late");
		assertNull(settled().referrerDetails);
		assertEquals(5, prefs().getInt(ATTEMPTS, 0));
		TestSdk.waitFor(() -> reread().getInt(ATTEMPTS, 0) == 5);
		assertNull(reread().getString("install_referrer", null));

		prefs().edit().remove(ATTEMPTS).apply();
		System.setProperty("install.referrer", "utm_source=test");
		long now = System.currentTimeMillis() / 1000;
		InstallReferrerFetcher fetched = settled();
		assertEquals("utm_source=test", fetched.referrerDetails.installReferrer);
		TestSdk.waitFor(() -> "utm_source=test".equals(reread().getString("install_referrer", null)));
		long click = reread().getLong("referrer_click_timestamp", 0);
		assertTrue(click >= now && click <= now + 60);
		assertEquals(click, reread().getLong("install_begin_timestamp", 0));

		System.setProperty("install.referrer", "utm_source=other");
		InstallReferrerFetcher restarted = settled();
		assertEquals("utm_source=test", restarted.referrerDetails.installReferrer);
		assertEquals(click, restarted.referrerDetails.referrerClickTimestamp);
		assertEquals(click, restarted.referrerDetails.installBeginTimestamp);
		assertEquals(1, prefs().getInt(ATTEMPTS, 0));
	}
}
