/*
 * Tests mediated banners in AdBannerView, and the ConfigCache they fetch from, against local ad
 * servers: caching configs in memory and in "ab_mediation_cfg", skipping a network without an
 * adapter, moving on from a load that times out, timed replacement of the shown banner, and
 * falling back to a plain banner. The static helpers restart, hold, idleUntil and events are
 * shared with InterstitialControllerTest; a test may start several servers, and tearDown opens
 * every gate before stopping every server.
 */
package app.mediation;

import static ads.sdk.AdBannerViewTest.DEFAULT_AD;
import static ads.sdk.AdBannerViewTest.idle;
import static ads.sdk.AdBannerViewTest.impressions;
import static ads.sdk.AdBannerViewTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import adserver.AdServerStub;
import ads.banner.AdCache;
import ads.banner.ViewBannerController;
import ads.sdk.AdBannerView;
import ads.sdk.AdBannerViewTest;
import ads.sdk.proto.AdFormat;
import app.ads.AdConfig;
import app.ads.model.AdNetwork;
import app.ads.proto.AdList;
import app.ads.proto.ConfigRequest;
import app.ads.proto.StatEvent;
import app.res.context.AppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import testutil.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class MediatedBannerTest {
	final List<AdServerStub> servers = new ArrayList<>();
	final List<CountDownLatch> gates = new ArrayList<>();
	FrameLayout root;

	@Before
	public void setUp() {
		restart();
		TestSdk.setExt("nbp", "0");
		root = AdBannerViewTest.content(Robolectric.buildActivity(Activity.class).setup().get());
	}

	@After
	public void tearDown() {
		gates.forEach(CountDownLatch::countDown);
		servers.forEach(AdServerStub::stop);
	}

	/**
	 * TestSdk.server points the library at each new server, so later requests go to the last one
	 * started.
	 */
	AdServerStub server(String data) throws Exception {
		servers.add(TestSdk.server(data));
		return servers.get(servers.size() - 1);
	}

	/** Starts with no cached ads, configs or records, as a first start of the app. */
	public static void restart() {
		TestSdk.start();
		// Nulling the singletons and clearing both preferences with commit leaves nothing from an
		// earlier test.
		AdCache.instance = null;
		ConfigCache.instance = null;
		EventStore.instance = null;
		AppContext.getContext().getSharedPreferences("ab_mediation_cfg", 0).edit().clear().commit();
		AppContext.getContext().getSharedPreferences("ab_mediation_evs", 0).edit().clear().commit();
	}

	/** Answers requests to the path only once the returned gate opens. */
	public static CountDownLatch hold(AdServerStub server, String path) {
		CountDownLatch gate = new CountDownLatch(1);
		// Replaces the root handler: other paths are answered at once, and each matching request
		// waits for the gate on its own thread, so the server keeps handling other requests
		// meanwhile.
		server.server.removeContext("/");
		server.server.createContext("/", exchange -> {
			if (!exchange.getRequestURI().getPath().endsWith("/" + path)) {
				server.handle(exchange);
				return;
			}
			new Thread(() -> {
				try {
					gate.await();
					server.handle(exchange);
				} catch (Exception e) {
					exchange.close();
				}
			}).start();
		});
		return gate;
	}

	/** Moves the clock to the uptime; the clock may have moved a few frames since the time was read. */
	public static void idleUntil(long uptime) {
		// Clamped at zero, so a time already passed gives no negative duration.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, uptime - SystemClock.uptimeMillis())));
	}

	AdBannerView mediated(int id, List<Boolean> loaded) {
		AdBannerView view = new AdBannerView(root.getContext());
		view.config.useMediation = true;
		view.config.settings = new AdConfig(id, true, true);
		// The listener adds each load result, true or false, to loaded.
		view.config.listener = loaded::add;
		root.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		idle();
		return view;
	}

	/** The events of the record, as "network:STATUS". */
	static List<String> events(String recordId) {
		List<String> result = new ArrayList<>();
		EventStore.EventRecord record = EventStore.getInstance().findRecord(recordId);
		for (StatEvent e : ((app.ads.proto.StatRecord) record.builder.instance).events) {
			// Config request ids are "req-" plus a time, so they are cut to "req" to compare equal
			// across runs.
			result.add((e.eventCase.toStringUtf8().startsWith("req-") ? "req" : e.eventCase.toStringUtf8())
					+ ":" + e.status);
		}
		return result;
	}

	final List<AdList> got = new ArrayList<>();

	void fetch(AdConfig config, AdFormat format) {
		ConfigCache.instance.fetchConfig(config, format, r -> got.add((AdList) r));
	}

	@Test
	public void configCacheFetchesThenServesFromMemoryAndStore() throws Exception {
		AdServerStub server = server("network BANNER HOUSE 2 1001\nnetwork INTERSTITIAL HOUSE 1 1001");
		AdConfig config = new AdConfig(1001, true, true);
		ConfigCache.instance = new ConfigCache();
		fetch(config, AdFormat.BANNER);
		TestSdk.waitFor(() -> got.size() == 1);
		// The line "network BANNER HOUSE 2 1001" gives weight 2 and unit id "1001".
		assertEquals(2f, got.get(0).weights.get(0), 0f);
		ConfigRequest request = (ConfigRequest) server.received("conf").get(0);
		assertEquals(1001, request.request.id);
		assertEquals(AdFormat.BANNER, AdFormat.forNumber(request.request.format));
		assertNull(request.revision);

		// The second fetch is answered from memory and the third, from a new cache, from the
		// preferences; got reaches 3 without waiting, and only one conf request was sent.
		fetch(config, AdFormat.BANNER);
		ConfigCache.instance = new ConfigCache();
		fetch(config, AdFormat.BANNER);
		assertEquals(3, got.size());
		assertEquals("1001", got.get(2).adapters.get(0).adUnitId);
		assertEquals(1, server.received("conf").size());

		fetch(config, AdFormat.INTERSTITIAL);
		TestSdk.waitFor(() -> got.size() == 4);
		// Putting the banner entry back with a time one millisecond before now makes the next
		// fetch go to the server, sending the revision "1" of the stored list.
		ConfigCache.instance.entries.put("BANNER/1001",
				new ConfigCache.CacheEntry(got.get(0), System.currentTimeMillis() - 1));
		fetch(config, AdFormat.BANNER);
		TestSdk.waitFor(() -> got.size() == 5);
		assertEquals("1", ((ConfigRequest) server.received("conf").get(2)).revision);

		// While the server fails, fetch gives null; for AdConfig(6, false, true) the null comes at
		// once with no request, and neither failure is stored.
		server.status = 500;
		fetch(new AdConfig(5, true, true), AdFormat.BANNER);
		TestSdk.waitFor(() -> got.size() == 6);
		fetch(new AdConfig(6, false, true), AdFormat.BANNER);
		assertEquals(Arrays.asList(null, null), got.subList(5, 7));
		assertEquals(Set.of("BANNER/1001", "INTERSTITIAL/1001"),
				AppContext.getContext().getSharedPreferences("ab_mediation_cfg", 0).getAll().keySet());
		assertEquals(3, server.received("conf").size());
	}

	@Test
	public void skipsMissingAdapterShowsHouseBannerAndRestarts() throws Exception {
		// ADMOB comes first but ends ADAPTER_NOT_FOUND, so the HOUSE entry shows although its
		// weight is 0.
		AdServerStub server = server("network BANNER ADMOB 1 admob-unit\nnetwork BANNER HOUSE 0 1001");
		// With this value the test expects the shown banner to stay past 19 s and be replaced by
		// 21 s after loading.
		TestSdk.setExt("medbarefti", "20000");
		List<Boolean> loaded = new ArrayList<>();
		AdBannerView view = mediated(1001, loaded);
		TestSdk.waitFor(() -> loaded.size() == 1);
		long loadedAt = SystemClock.uptimeMillis();
		assertEquals(List.of(true), loaded);
		ViewBannerController container = (ViewBannerController) view.container;
		BannerController mediation = container.adView;
		assertEquals(AdNetwork.HOUSE, mediation.currentBanner.network);
		assertEquals(DEFAULT_AD, text((AdBannerView) view.getChildAt(0)));
		assertEquals(List.of("req:LOADED", "ADMOB:ADAPTER_NOT_FOUND", "HOUSE:SHOWN"), events(mediation.slotId));
		assertEquals(EventStore.State.SHOWN, EventStore.getInstance().findRecord(mediation.slotId).state);
		assertEquals(List.of("default"), impressions(server));

		idleUntil(loadedAt + 19000);
		assertTrue(container.adView == mediation);
		idleUntil(loadedAt + 21000);
		TestSdk.waitFor(() -> loaded.size() == 2 && server.received("stat").size() == 1);
		// The replacement is a new controller with its own banner; the old one is destroyed, its
		// record sent and removed, and the config comes from the cache, as conf was asked only
		// once.
		assertTrue(container.adView != mediation && container.adView.currentBanner != null);
		assertTrue(mediation.destroyed);
		assertNull(EventStore.getInstance().findRecord(mediation.slotId));
		assertEquals(1, server.received("conf").size());
		assertEquals(List.of(true, true), loaded);
		assertEquals(List.of("default", "default"), impressions(server));
	}

	@Test
	public void loadThatTimesOutMovesOn() throws Exception {
		AdServerStub server = server("network BANNER HOUSE 1 1001\nnetwork BANNER HOUSE 0 1002\napp BANNER com.example.a 1");
		TestSdk.setExt("nbp", "1");
		TestSdk.setExt("medbaloti", "3000");
		// Caching an ad for unit 1002 before ba answers are held lets the second HOUSE entry show
		// while the first one's request hangs.
		AdCache.instance = new AdCache();
		AdCache.instance.fetch(AdFormat.BANNER, 1002, null, null);
		TestSdk.waitFor(() -> AdCache.instance.entries.size() == 1);
		gates.add(hold(server, "ba"));
		List<Boolean> loaded = new ArrayList<>();
		AdBannerView view = mediated(1001, loaded);
		ViewBannerController container = (ViewBannerController) view.container;
		TestSdk.waitFor(() -> container.adView.adapters.size() == 1);
		long requestedAt = SystemClock.uptimeMillis();
		// Nothing has loaded 2 s after the request, and the cached banner shows by 4 s.
		idleUntil(requestedAt + 2000);
		assertTrue(loaded.isEmpty());
		idleUntil(requestedAt + 4000);
		assertEquals(List.of(true), loaded);
		assertEquals("com.example.a", text((AdBannerView) view.getChildAt(0)));
		assertEquals(List.of("req:LOADED", "HOUSE:TIMEOUT", "HOUSE:SHOWN"), events(container.adView.slotId));

		AdapterFactory.BannerAdapterWrapper shown = container.adView.currentBanner;
		// Opening the gate lets the late answer fill AdCache, but the shown banner stays and no
		// second result comes.
		gates.get(0).countDown();
		TestSdk.waitFor(() -> AdCache.instance.entries.size() == 2);
		assertEquals(List.of(true), loaded);
		assertTrue(container.adView.currentBanner == shown);
	}

	@Test
	public void withoutNetworksShowsOwnBanner() throws Exception {
		// A config with only an interstitial network, and a failing server below, both give a
		// plain ads.banner.BannerController with the default ad.
		server("network INTERSTITIAL HOUSE 1 1001");
		List<Boolean> loaded = new ArrayList<>();
		AdBannerView empty = mediated(1001, loaded);
		TestSdk.waitFor(() -> loaded.size() == 1);
		assertTrue(empty.container instanceof ads.banner.BannerController);
		assertEquals(DEFAULT_AD, text(empty));

		server("").status = 500;
		AdBannerView failed = mediated(1002, loaded);
		TestSdk.waitFor(() -> loaded.size() == 2);
		assertTrue(failed.container instanceof ads.banner.BannerController);
		assertEquals(DEFAULT_AD, text(failed));

		// With only ADMOB, which has no adapter here, nothing shows and the listener hears false.
		server("network BANNER ADMOB 1 admob-unit");
		AdBannerView none = mediated(1003, loaded);
		TestSdk.waitFor(() -> loaded.size() == 3);
		assertEquals(0, none.getChildCount());
		assertNull(((ViewBannerController) none.container).adView);
		assertEquals(List.of(true, true, false), loaded);
	}
}
