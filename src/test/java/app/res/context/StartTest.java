/*
 * Checks that starting the library sets the context, density scale, app properties and referrer
 * fetcher, refreshes timed values, and that a second AppContext.init with another Application
 * changes nothing.
 */
package app.res.context;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ads.banner.InstallReferrerFetcher;
import app.core.AppEnvironment;
import app.core.AppProperties;
import app.core.DensityUtil;
import app.core.PrefsStore;
import app.core.SdkPrefs;
import testutil.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void initStartsEverythingOnce() {
		Application app = RuntimeEnvironment.getApplication();
		// Scale is set to 1 and the density to 2.5 first, so a scale of 2.5 afterwards proves
		// start read the display metrics.
		DensityUtil.scale = 1;
		app.getResources().getDisplayMetrics().density = 2.5f;
		TestSdk.start();
		assertSame(app, AppContext.getContext());
		assertEquals(2.5f, DensityUtil.scale, 0f);
		AppProperties properties = AppProperties.get();
		assertEquals(app.getPackageName(), properties.packageName);
		assertEquals(-1, AppEnvironment.storeInstalled.get());
		assertNotNull(InstallReferrerFetcher.instance);

		// The timed values refresh: the stats at once, the user agent five seconds later.
		PrefsStore prefs = SdkPrefs.INSTANCE.getIntPrefs();
		TestSdk.waitFor(() -> prefs.contains("pref_vector_timestamp"));
		// Six seconds of main-looper time pass the five-second delay before the user agent
		// refresh.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		TestSdk.waitFor(() -> prefs.contains("cached_user_agent_timestamp"));
		PrefsStore sdk = SdkPrefs.INSTANCE.getSdkPrefs();
		TestSdk.waitFor(() -> sdk.getInt("install_referrer_attempts", 0) == 1);

		AppContext.init(new Application());
		assertSame(app, AppContext.getContext());
		assertSame(properties, AppProperties.get());
	}
}
