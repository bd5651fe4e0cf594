package ads.banner;

import static org.junit.Assert.*;

import adserver.AdServerStub;
import app.core.SdkPrefs;
import app.model.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testutil.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
	@Before
	public void setUp() {
		TestSdk.start();
	}

	@Test
	public void storedValuesOrTheDefault() {
		TestSdk.setExt("rc_n", "42");
		TestSdk.setExt("rc_d", "0.25");
		// "4x" is not a number, so the numeric getters return the default for it, just as for a
		// missing key.
		TestSdk.setExt("rc_bad", "4x");
		assertEquals("42", RemoteConfig.getString("rc_n", null));
		assertEquals(42, RemoteConfig.getInt("rc_n", 1));
		assertEquals(42L, RemoteConfig.getLong("rc_n", 1));
		assertEquals(0.25, RemoteConfig.getDouble("rc_d", 1), 0);
		assertEquals("dflt", RemoteConfig.getString("rc_none", "dflt"));
		for (String key : new String[] {"rc_none", "rc_bad"}) {
			assertEquals(1, RemoteConfig.getInt(key, 1));
			assertEquals(2L, RemoteConfig.getLong(key, 2));
			assertEquals(3.5, RemoteConfig.getDouble(key, 3.5), 0);
		}
		// A value written straight to the prefs stays unseen until load() rereads them. Each load
		// raises version by exactly one.
		long version = RemoteConfig.Holder.INSTANCE.version;
		SdkPrefs.INSTANCE.getExtPrefs().edit().putString("rc_late", "5").apply();
		assertEquals(-1, RemoteConfig.getInt("rc_late", -1));
		RemoteConfig.Holder.INSTANCE.load();
		assertEquals(5, RemoteConfig.getInt("rc_late", -1));
		assertEquals(version + 1, RemoteConfig.Holder.INSTANCE.version);
	}

	@Test
	public void analyticsEventReachesTheLogPath() throws Exception {
		AdServerStub server = TestSdk.server(null);
		long before = System.currentTimeMillis();
		Analytics.getInstance().logEvent(Analytics.create(Metric.REFERRER_DEP_PRESENT));
		// The stub may already hold logs from earlier work, so only logs stamped at or after the
		// start count.
		TestSdk.waitFor(() -> server.received("log").stream().anyMatch(m -> ((AppLog) m).timestamp >= before));
		AppLog log = (AppLog) server.received("log").stream().filter(m -> ((AppLog) m).timestamp >= before).findFirst().get();
		assertEquals(AppLog.TYPE_METRIC, log.logType);
		assertEquals(Metric.REFERRER_DEP_PRESENT, log.metric);
		server.stop();
	}
}
