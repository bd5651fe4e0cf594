/*
 * Tests the environment values the SDK keeps: the stored user agent and when it is fetched again,
 * the app properties read at start, and what PlatformHelper reports on this Robolectric runtime.
 * awaitValue advances the main looper in 5 second steps until a TimedValue returns the wanted
 * value, so refreshes posted there get to run.
 */
package app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.*;
import android.util.DisplayMetrics;
import android.view.Display;
import app.res.context.AppContext;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import testutil.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest {
	Context ctx;

	@Before
	public void setUp() {
		TestSdk.start();
		ctx = AppContext.context;
	}

	static void awaitValue(TimedValue v, Object want) {
		TestSdk.waitFor(() -> {
			// Each poll moves the main looper on 5 s, which lets delayed work posted there run
			// before the value is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			return want.equals(v.get());
		});
	}

	@Test
	public void userAgentIsStoredAndRefreshedWhenOlderThanADay() {
		StringPref ua = AppEnvironment.userAgent;
		PrefsStore p = SdkPrefs.INSTANCE.getIntPrefs();
		String real = PlatformHelper.getInstance().getUserAgent(ctx);
		awaitValue(ua, real);
		assertEquals(real, p.getString("cached_user_agent", null));
		long saved = p.getLong("cached_user_agent_timestamp", 0);
		long day = 24 * 3600 * 1000L;
		// Ages relative to the saved time: a minute under a day, a minute over a day, and a
		// timestamp an hour in the future. Only the first is expected to skip the refresh.
		long[] ages = {day - 60000, day + 60000, -3600000};
		for (long age : ages) {
			// Holds ua's lock while the stored value is swapped and loaded is cleared, so the next
			// get() reads the planted "stored" entry.
			synchronized (ua) {
				p.edit().putString("cached_user_agent", "stored").putLong("cached_user_agent_timestamp", saved - age).apply();
				ua.loaded = false;
			}
			ua.refresh();
			// The stored value is returned straight away even when a refresh starts. The refresh
			// later writes the real agent and a newer timestamp.
			assertEquals("stored", ua.get());
			assertEquals(age != ages[0], ua.refreshing);
			if (ua.refreshing) {
				awaitValue(ua, real);
				assertEquals(real, p.getString("cached_user_agent", null));
				assertTrue(p.getLong("cached_user_agent_timestamp", 0) >= saved);
			}
		}
		// No store is reported on the test device, which reads as -1.
		assertEquals(-1, AppEnvironment.storeInstalled.get());
	}

	@Test
	public void appPropertiesAreReadAtStartAndInstallTimeStoredOnce() {
		AppProperties a = AppProperties.get();
		assertEquals(ctx.getPackageName(), a.packageName);
		assertEquals(ctx.getResources().getConfiguration().locale.getLanguage(), a.language);
		int since = (Integer) a.installedSince.get();
		assertEquals(since, SdkPrefs.INSTANCE.getIntPrefs().getInt("installed-since", 0));
		assertTrue(since > 1600000000);
		SdkPrefs.INSTANCE.getIntPrefs().edit().putInt("installed-since", 1234).apply();
		// A fresh LazyValue over the same provider reads 1234 from the prefs, while the shared
		// value keeps what it got first, so the install time is taken only once.
		assertEquals(1234, new LazyValue(a.installedSince.valueProvider).get());
		assertEquals(since, a.installedSince.get());
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionCode = 42;
		// versionCode is read when AppProperties is built, so a new instance sees the changed 42.
		assertEquals(42, new AppProperties().versionCode);
	}

	@Test
	public void platformHelperAtApi35() throws Exception {
		PlatformHelper h = PlatformHelper.getInstance();
		assertSame(NotificationCompatApi26.class, h.getClass());
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		assertEquals(new Point(dm.widthPixels, dm.heightPixels), h.getScreenSize(ctx));
		// Expected flags: the display state times 2, plus 1, times 4, plus 2 when interactive.
		// With the display off and not interactive, the last term is 1.
		assertEquals((Display.STATE_ON * 2 + 1) * 4 + 2, h.getScreenFlags(ctx));
		shadowOf(ctx.getSystemService(DisplayManager.class).getDisplay(0)).setState(Display.STATE_OFF);
		shadowOf(ctx.getSystemService(PowerManager.class)).setIsInteractive(false);
		assertEquals((Display.STATE_OFF * 2 + 1) * 4 + 1, h.getScreenFlags(ctx));
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 3000, 2000, 1000);
		// 1000 available blocks of 4096 bytes make 4000 KB. The next case expects a huge block
		// count to be capped at Integer.MAX_VALUE.
		assertEquals(1000 * 4096 / 1024, h.getAvailableStorageKb());
		ShadowStatFs.registerStats(Environment.getDataDirectory(), Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
		assertEquals(Integer.MAX_VALUE, h.getAvailableStorageKb());
		assertEquals(Runtime.getRuntime().availableProcessors(), h.getProcessorCount());
		h.createChannel(ctx, "ch", "Name", "About");
		NotificationChannel ch = ctx.getSystemService(NotificationManager.class).getNotificationChannel("ch");
		// createChannel is expected to use IMPORTANCE_LOW and the given description.
		assertEquals(NotificationManager.IMPORTANCE_LOW, ch.getImportance());
		assertEquals("About", ch.getDescription());
		PendingIntent pi = PendingIntent.getActivity(ctx, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
		Notification n = h.buildNotification(ctx, "ch", "Title", "Body", pi);
		assertEquals("ch", n.getChannelId());
		assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Body", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertSame(pi, n.contentIntent);
	}
}
