/*
 * Tests AdBannerView under Robolectric at xhdpi against an AdServerStub: how it sizes itself for
 * each BannerSize, when it loads and logs impressions, how it picks a server ad by weight, and
 * when it shows nothing offline. Each test builds banners through banner(), which puts them in a
 * hidden parent. load() then reveals that parent and waits for the listener to add a report to
 * loaded. impressions() waits for the background pool to drain before it reads the server's "log"
 * messages, so logs sent in the background are counted. setUp clears AdCache.instance and sets the
 * "nbp" ext to "0", and a test may override that.
 */
package ads.sdk;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import adserver.AdServerStub;
import ads.banner.AdCache;
import ads.sdk.AdBannerView.BannerSize;
import ads.sdk.proto.AdRequest;
import app.ads.AdConfig;
import app.core.AppEnvironment;
import app.core.BackgroundTask;
import app.core.ProtoMessage;
import app.core.ThrottledValue;
import app.model.AppLog;
import app.res.context.AppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import testutil.TestSdk;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class AdBannerViewTest {
	public static final String DEFAULT_AD = "Your app could be advertised here";
	AdServerStub server;
	FrameLayout root;

	@Before
	public void setUp() {
		TestSdk.start();
		// The cache is a static singleton, so clearing it keeps state from an earlier test out of
		// this one.
		AdCache.instance = null;
		TestSdk.setExt("nbp", "0");
		root = content(Robolectric.buildActivity(Activity.class).setup().get());
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	public static FrameLayout content(Activity activity) {
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		return root;
	}

	/**
	 * Sets both size fields, measures with the same spec on each axis and returns "WxH". The view
	 * is reused across calls, so each call overrides the sizes set by the one before.
	 */
	static String measure(AdBannerView view, BannerSize size, int spec) {
		view.config.widthSize = size;
		view.config.heightSize = size;
		view.measure(spec, spec);
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void measuresBySize() {
		AdBannerView view = new AdBannerView(root.getContext());
		int atMost = makeMeasureSpec(2000, AT_MOST);
		// With a 2000 px AT_MOST bound, the fixed sizes keep their own pixel size. MATCH_PARENT
		// takes the full 2000 width with a height of 1800, and a 700 bound gives 700x700.
		assertEquals("640x100", measure(view, BannerSize.STANDARD, atMost));
		assertEquals("960x180", measure(view, BannerSize.LARGE, atMost));
		assertEquals("2000x1800", measure(view, BannerSize.MATCH_PARENT, atMost));
		assertEquals("700x700", measure(view, BannerSize.MATCH_PARENT, makeMeasureSpec(700, AT_MOST)));
		// An EXACTLY spec wins over the size: LARGE would be 960x180 but measures 300x300.
		assertEquals("300x300", measure(view, BannerSize.LARGE, makeMeasureSpec(300, EXACTLY)));
		assertEquals("640x100", measure(view, BannerSize.RESPONSIVE, atMost));
		// RESPONSIVE gives the STANDARD size in the default configuration and the LARGE size in a
		// new activity once the +xlarge qualifier is added.
		RuntimeEnvironment.setQualifiers("+xlarge");
		Activity tablet = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals("960x180", measure(new AdBannerView(tablet), BannerSize.RESPONSIVE, atMost));
	}

	/**
	 * Listener reports, one Boolean per load in order; load() counts them to see a new one arrive.
	 */
	final List<Boolean> loaded = new ArrayList<>();

	/** A banner in a hidden parent of the activity, standard size, recording what it reports. */
	AdBannerView banner() {
		AdBannerView view = new AdBannerView(root.getContext());
		view.config.widthSize = BannerSize.STANDARD;
		view.config.heightSize = BannerSize.STANDARD;
		view.config.listener = loaded::add;
		FrameLayout parent = new FrameLayout(root.getContext());
		// A GONE parent keeps the banner from counting as shown, so nothing loads until load()
		// makes the parent visible; idle() runs posted work so that attaching settles first.
		parent.setVisibility(View.GONE);
		parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(parent);
		idle();
		return view;
	}

	/** Shows the banner and returns the text of its ad once it reported. */
	String load(AdBannerView view) {
		int reports = loaded.size();
		((View) view.getParent()).setVisibility(View.VISIBLE);
		// Compares against the count taken before showing, because loaded keeps the reports of
		// earlier banners in the same test.
		TestSdk.waitFor(() -> loaded.size() > reports);
		return text(view);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String text(AdBannerView view) {
		// Null when the banner has no child; otherwise the first child is taken to be the TextView
		// that shows the ad.
		return view.getChildCount() == 0 ? null : ((TextView) view.getChildAt(0)).getText().toString();
	}

	/** The ad ids of the impressions the server got, once no log is being sent. */
	public static List<String> impressions(AdServerStub server) {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundTask.THREAD_POOL_EXECUTOR;
		// Equal task and completed counts mean the pool has nothing queued or running, so every
		// impression log has been sent before the server's messages are read.
		TestSdk.waitFor(() -> pool.getTaskCount() == pool.getCompletedTaskCount());
		List<String> ids = new ArrayList<>();
		for (ProtoMessage m : server.received("log")) {
			// Only "bcsample" logs are counted; other kinds the server gets are skipped.
			if ("bcsample".equals(((AppLog) m).kind)) {
				ids.add(((AppLog) m).adId);
			}
		}
		return ids;
	}

	@Test
	public void loadsOnceShownShowsDefaultAdAndLogsOneImpression() throws Exception {
		server = TestSdk.server("app BANNER com.example.a 1");
		AdBannerView view = banner();
		// While hidden, the banner has no child and has reported nothing.
		assertEquals(0, view.getChildCount());
		assertTrue(loaded.isEmpty());

		assertEquals(DEFAULT_AD, load(view));
		assertEquals(640, view.getChildAt(0).getWidth());
		assertEquals(100, view.getChildAt(0).getHeight());
		// Hiding and showing the banner again must not log a second impression: the list below
		// still holds a single "default".
		view.setVisibility(View.INVISIBLE);
		view.setVisibility(View.VISIBLE);
		idle();
		assertEquals(List.of("default"), impressions(server));
		assertEquals(List.of(true), loaded);
		// With "nbp" at "0" the banner asks the server for nothing and shows the default ad.
		assertTrue(server.received("ba").isEmpty());

		AdBannerView early = banner();
		// Loading while hidden fills in the text at once, but the impression is logged only when
		// the parent becomes visible a few lines below.
		early.loadAd();
		assertEquals(DEFAULT_AD, text(early));
		assertEquals(List.of("default"), impressions(server));
		((View) early.getParent()).setVisibility(View.VISIBLE);
		assertEquals(List.of("default", "default"), impressions(server));
	}

	@Test
	public void showsServerAdPickedByWeight() throws Exception {
		// Of the three slots, a carries 0 and c is installed on the device just below, so b is the
		// expected pick.
		server = TestSdk.server("app BANNER com.example.a 0\napp BANNER com.example.b 2\napp BANNER com.example.c 9");
		TestSdk.setExt("nbp", "1");
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.c";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
		assertEquals("com.example.b", load(banner()));
		assertEquals(List.of("com.example.b"), impressions(server));
		// A second banner makes no new "ba" request, as the count below shows, and falls back to
		// the default ad.
		assertEquals(DEFAULT_AD, load(banner()));
		assertEquals(1, server.received("ba").size());

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.c");
		AdBannerView other = banner();
		// AdConfig "7" and query "q" end up in the second request as id 7 and slotId "q". With c
		// removed from the device, c is the ad shown.
		other.config.settings = AdConfig.fromString("7");
		other.config.query = "q";
		assertEquals("com.example.c", load(other));
		AdRequest request = (AdRequest) server.received("ba").get(1);
		assertEquals(7 + "q", request.id + request.slotId);

		// With no ads on the server the banner still reports true and shows the default ad, so
		// four loads give four true reports.
		server.data.clear();
		AdBannerView none = banner();
		none.config.settings = AdConfig.fromString("8");
		assertEquals(DEFAULT_AD, load(none));
		assertEquals(List.of(true, true, true, true), loaded);
	}

	@Test
	public void offlineStoreAndProbeDecide() throws Exception {
		server = TestSdk.server("");
		// Replaces the root handler so that, when slowProbe is set, each GET first moves the
		// Robolectric clock 5 s ahead and then hands the exchange to the stub as usual.
		server.server.removeContext("/");
		server.server.createContext("/", exchange -> {
			if (exchange.getRequestMethod().equals("GET") && slowProbe) {
				ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
			}
			server.handle(exchange);
		});
		ConnectivityManager cm = (ConnectivityManager) AppContext.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		ThrottledValue store = (ThrottledValue) AppEnvironment.storeInstalled;
		Object storeVersion = store.value;
		// There is no active network for the whole test; the finally block restores it, along with
		// the store value and the "bsample" ext.
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			// With no network, store values -1 and 84000000 both give no ad and a false report.
			// Only with slowProbe set does the banner show the default ad.
			store.value = -1;
			assertNull(load(banner()));
			store.value = 84000000;
			assertNull(load(banner()));
			slowProbe = true;
			assertEquals(DEFAULT_AD, load(banner()));
			// "bsample" at "0" turns the same setup back to no ad, so the reports read false,
			// false, true, false.
			TestSdk.setExt("bsample", "0");
			assertNull(load(banner()));
			assertEquals(List.of(false, false, true, false), loaded);
		} finally {
			TestSdk.setExt("bsample", null);
			store.value = storeVersion;
			shadowOf(cm).setActiveNetworkInfo(online);
		}
	}

	/**
	 * Volatile because the stub's handler reads it on a server thread while the test writes it on
	 * its own thread.
	 */
	static volatile boolean slowProbe;
}
