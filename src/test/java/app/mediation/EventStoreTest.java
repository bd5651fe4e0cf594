/*
 * Tests EventStore, a singleton backed by the "ab_mediation_evs" preferences: the states a record
 * passes, which states are written out, reloading, upload to the server's "stat" path in batches,
 * keeping records when upload fails, and dropping expired ones. restart drops the singleton so
 * getInstance reads back what was stored.
 */
package app.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import adserver.AdServerStub;
import ads.sdk.proto.AdFormat;
import app.ads.AdConfig;
import app.ads.proto.StatBatch;
import app.ads.proto.StatRecord;
import app.core.ProtoMessage;
import app.res.context.AppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testutil.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {
	static final AdConfig CONFIG = new AdConfig(1001, true, true);
	AdServerStub server;
	SharedPreferences prefs;
	EventStore store;

	@Before
	public void setUp() throws Exception {
		TestSdk.start();
		server = TestSdk.server("");
		prefs = AppContext.getContext().getSharedPreferences("ab_mediation_evs", 0);
		// commit, not apply, so the store built below finds the preferences already empty.
		prefs.edit().clear().commit();
		EventStore.instance = null;
		store = EventStore.getInstance();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	EventStore restart() {
		EventStore.instance = null;
		return store = EventStore.getInstance();
	}

	int state(String id) {
		return store.findRecord(id).state;
	}

	List<Integer> batchSizes() {
		List<Integer> sizes = new ArrayList<>();
		for (ProtoMessage batch : server.received("stat")) {
			sizes.add(((StatBatch) batch).records.size());
		}
		return sizes;
	}

	@Test
	public void recordGoesThroughItsStatesPersistsAndUploads() {
		String id = store.createRecord(CONFIG, AdFormat.BANNER);
		assertEquals(EventStore.State.CREATED, state(id));
		store.markReady(id, ByteString.copyFromUtf8("req"));
		assertEquals(EventStore.State.LOADED, state(id));
		// A LOADED record is not written out yet; after markShown it is.
		assertFalse(prefs.contains(id));
		store.markShown(id, ByteString.copyFromUtf8("HOUSE"));
		// markLoaded after markShown leaves the state at SHOWN, so the state does not move back.
		store.markLoaded(id);
		assertEquals(EventStore.State.SHOWN, state(id));
		assertTrue(prefs.contains(id));

		restart();
		assertEquals(EventStore.State.SHOWN, state(id));
		// The reloaded record keeps request id 1001 and both events, the second carrying the
		// "HOUSE" bytes given to markShown.
		StatRecord reloaded = (StatRecord) store.findRecord(id).builder.instance;
		assertEquals(1001, reloaded.getRequest().id);
		assertEquals(2, reloaded.events.size());
		assertEquals("HOUSE", reloaded.events.get(1).eventCase.toStringUtf8());
		TestSdk.waitFor(() -> !store.uploading);
		assertTrue(server.received("stat").isEmpty());

		// markCompleted leads to the record being sent and then dropped from memory and the
		// preferences; createdAt survives the trip through storage.
		store.markCompleted(id);
		assertEquals(EventStore.State.FINISHED, state(id));
		TestSdk.waitFor(() -> !prefs.contains(id));
		StatRecord sent = ((StatBatch) server.received("stat").get(0)).records.get(0);
		assertEquals(reloaded.createdAt, sent.createdAt);
		assertEquals(2, sent.events.size());
		assertTrue((sent.presentFields & 4) != 0 && (sent.presentFields & 8) != 0);
		assertNull(store.findRecord(id));
		assertNull(restart().findRecord(id));
	}

	@Test
	public void uploadsInBatchesOf32AndKeepsWhatFailed() {
		// With status 500 the server records nothing, as it parses bodies only when answering 200,
		// and all 40 dismissed records stay stored.
		server.status = 500;
		for (int i = 0; i < 40; i++) {
			store.markDismissed(store.createRecord(CONFIG, AdFormat.INTERSTITIAL));
		}
		TestSdk.waitFor(() -> !store.uploading);
		assertEquals(40, prefs.getAll().size());
		assertTrue(server.received("stat").isEmpty());

		server.status = 200;
		// After a restart with the server back at 200, the 40 stored records go out as batches of
		// 32 and 8.
		restart();
		TestSdk.waitFor(() -> prefs.getAll().isEmpty() && !store.uploading);
		assertEquals(List.of(32, 8), batchSizes());
		assertTrue(store.records.isEmpty());
	}

	@Test
	public void expiredRecordsAreDropped() {
		String created = store.createRecord(CONFIG, AdFormat.INTERSTITIAL);
		String createdNew = store.createRecord(CONFIG, AdFormat.INTERSTITIAL);
		String loadedOld = store.createRecord(CONFIG, AdFormat.INTERSTITIAL);
		String loadedNew = store.createRecord(CONFIG, AdFormat.INTERSTITIAL);
		String shownOld = store.createRecord(CONFIG, AdFormat.INTERSTITIAL);
		String bannerShown = store.createRecord(CONFIG, AdFormat.BANNER);
		for (String id : new String[] {loadedOld, loadedNew}) {
			store.markReady(id, ByteString.copyFromUtf8("req"));
		}
		store.markLoaded(shownOld);
		store.markLoaded(bannerShown);
		// The ages bracket the limits the test expects: records still CREATED near one hour,
		// records after markReady near 48 hours, and after markLoaded an interstitial dropped at
		// 61 minutes while a banner is kept at 3 hours.
		age(created, TimeUnit.MINUTES.toMillis(61));
		age(createdNew, TimeUnit.MINUTES.toMillis(59));
		age(loadedOld, TimeUnit.HOURS.toMillis(49));
		age(loadedNew, TimeUnit.HOURS.toMillis(47));
		age(shownOld, TimeUnit.MINUTES.toMillis(61));
		age(bannerShown, TimeUnit.HOURS.toMillis(3));

		// A new dismissed record starts the pass that drops expired records and uploads; one batch
		// of two records goes out.
		store.markDismissed(store.createRecord(CONFIG, AdFormat.BANNER));
		TestSdk.waitFor(() -> !store.uploading);
		assertEquals(List.of(2), batchSizes());
		assertNull(store.findRecord(created));
		assertNull(store.findRecord(loadedOld));
		assertNull(store.findRecord(shownOld));
		assertNotNull(store.findRecord(createdNew));
		assertNotNull(store.findRecord(loadedNew));
		assertNotNull(store.findRecord(bannerShown));
		assertEquals(List.of(bannerShown), new ArrayList<>(prefs.getAll().keySet()));
	}

	/**
	 * Moves createdAt back by millis in the record held in memory.
	 */
	void age(String id, long millis) {
		((StatRecord) store.findRecord(id).builder.instance).createdAt -= millis;
	}
}
