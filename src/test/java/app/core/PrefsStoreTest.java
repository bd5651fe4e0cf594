/*
 * Tests PrefsStore persistence and SdkPrefs start-up. Edits must reach the file under files/ab,
 * SharedPreferences are imported once, a damaged file is dropped, and tasks queued before loading
 * run once the prefs are ready. flushAndReopen is the shared step: it waits for pending writes,
 * drops the cached instance and gets a store that has to read the file. The last tests check the
 * stored instance id and the experiment bits.
 */
package app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import app.res.context.AppContext;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testutil.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {
	Context ctx;

	@Before
	public void setUp() {
		TestSdk.start();
		ctx = AppContext.context;
	}

	PrefsStore flushAndReopen(PrefsStore s, String name) {
		// Runs main-looper work due in the next 100 ms, then waits until savedWriteCount catches
		// up with writeCount.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TestSdk.waitFor(() -> s.savedWriteCount.get() == s.writeCount.get());
		// Removing the name from instances, under its lock, makes get() build a new store that
		// reads the file instead of returning the cached one.
		synchronized (PrefsStore.instances) {
			PrefsStore.instances.remove(name);
		}
		return PrefsStore.get(name, ctx);
	}

	@Test
	public void editsReachTheFileAndAFreshStoreReadsThem() {
		PrefsStore s = PrefsStore.get("t_edit", ctx);
		s.edit().putString("s", "v").putLong("l", -1L << 40).putInt("i", 7).putBoolean("b", true).putString("gone", "x").apply();
		s.edit().remove("gone").apply();
		PrefsStore r = flushAndReopen(s, "t_edit");
		assertTrue(new File(ctx.getFilesDir(), "ab/t_edit.dat").isFile());
		assertEquals("v", r.getString("s", null));
		assertEquals(-1L << 40, r.getLong("l", 0));
		assertEquals(7, r.getInt("i", 0));
		// A boolean comes back as the long 1.
		assertEquals(1, r.getLong("b", 0));
		assertFalse(r.contains("gone"));
	}

	@Test
	public void sharedPreferencesAreImportedOnce() {
		ctx.getSharedPreferences("t_xml", 0).edit().putString("s", "old").putInt("i", 5).putBoolean("b", true).putLong("l", 1L << 35).commit();
		PrefsStore s = PrefsStore.get("t_xml", ctx);
		assertEquals("old", s.getString("s", null));
		assertEquals(5, s.getInt("i", 0));
		assertEquals(1, s.getInt("b", 0));
		assertEquals(1L << 35, s.getLong("l", 0));
		ctx.getSharedPreferences("t_xml", 0).edit().putString("s", "new").commit();
		PrefsStore r = flushAndReopen(s, "t_xml");
		// The later change to the XML prefs is not picked up: the import happened once, from the
		// values present at the first get().
		assertEquals("old", r.getString("s", null));
		assertEquals(1L << 35, r.getLong("l", 0));
	}

	@Test
	public void damagedFileIsDropped() throws Exception {
		PrefsStore s = PrefsStore.get("t_good", ctx);
		s.edit().putString("k", "v").putLong("n", 300).apply();
		flushAndReopen(s, "t_good");
		byte[] good = Files.readAllBytes(new File(ctx.getFilesDir(), "ab/t_good.dat").toPath());
		File bad = new File(ctx.getFilesDir(), "ab/t_bad.dat");
		// The good file cut short by three bytes. The store deletes it on load and starts empty,
		// yet still saves new edits.
		Files.write(bad.toPath(), Arrays.copyOf(good, good.length - 3));
		PrefsStore b = PrefsStore.get("t_bad", ctx);
		assertFalse(bad.exists());
		b.edit().putString("z", "1").apply();
		assertEquals("1", flushAndReopen(b, "t_bad").getString("z", null));
	}

	@Test
	public void tasksQueuedBeforeLoadingRunOnceReady() throws Exception {
		SdkPrefs p = new SdkPrefs();
		List<String> ran = Collections.synchronizedList(new ArrayList<>());
		p.runWhenReady(() -> ran.add("ready:" + UiThread.isOnUiThread()));
		p.runInBackground(() -> ran.add("loader:" + UiThread.isOnUiThread()));
		// The condition is true at once; neither queued task runs while p is still in its initial
		// state.
		TestSdk.waitFor(() -> true);
		assertTrue(ran.isEmpty());
		p.state = SdkPrefs.State.LOADING;
		// PrefsInitTask, run on a plain thread, finishes loading and sets READY. The background
		// task runs off the UI thread, and the ready task then runs on it.
		Thread t = new Thread(new PrefsInitTask(p));
		t.start();
		t.join();
		assertEquals(SdkPrefs.State.READY, p.state);
		assertNotNull(p.getExtPrefs());
		TestSdk.waitFor(() -> ran.size() == 2);
		assertEquals(Arrays.asList("loader:false", "ready:true"), ran);
		p.runWhenReady(() -> ran.add("now"));
		// Once the state is READY, runWhenReady runs the task right away on the calling thread.
		assertEquals("now", ran.get(2));
	}

	@Test
	public void instanceIdIsSavedAndReadBack() {
		String id = (String) InstanceIdHolder.instanceId.get();
		// Expected form: "2:" followed by 12 characters from letters, digits, _ and -.
		assertTrue(id, id.matches("2:[A-Za-z0-9_-]{12}"));
		TestSdk.waitFor(() -> id.equals(SdkPrefs.INSTANCE.getSdkPrefs().getString("prefixed_instance_id_key", null)));
		// A new LazyValue over the same provider reads the saved id back instead of making a new
		// one.
		assertEquals(id, new LazyValue(InstanceIdHolder.instanceId.valueProvider).get());
	}

	@Test
	public void experimentBitsAreStoredOnceAndBucketsAreZeroToThree() {
		PrefsStore sdk = SdkPrefs.INSTANCE.getSdkPrefs();
		long bits = Experiments.getExpBits();
		assertEquals(bits, sdk.getLong("expbits", 0));
		// A second init, even for another package, keeps the stored bits.
		Experiments.init(sdk, "other.package");
		assertEquals(bits, Experiments.expBits);
		long[] seeds = Experiments.bucketSeeds;
		try {
			// Six seeds for buckets 1 to 6, with negative, extreme and positive values; each
			// expected bucket is between 0 and 3.
			Experiments.bucketSeeds = new long[] {-5, -1, Long.MIN_VALUE, 6, Long.MAX_VALUE, -4};
			int[] want = {3, 3, 0, 2, 3, 0};
			for (int b = 1; b <= 6; b++) {
				assertEquals(want[b - 1], Experiments.bucket(b));
			}
		} finally {
			// The real seeds are put back so that later tests see them.
			Experiments.bucketSeeds = seeds;
		}
	}
}
