/*
 * Tests the task helpers. BackgroundTask runs its work off the UI thread, delivers the result on
 * it, and may be executed only once. TaskQueue runs tasks one at a time in order, even when one is
 * enqueued from another thread. Debouncer runs its task once, a fixed delay after the last call.
 */
package app.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import testutil.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {
	@Before
	public void setUp() {
		TestSdk.start();
	}

	@Test
	public void backgroundTaskDeliversOnMainThreadAndRunsOnce() throws Exception {
		CountDownLatch go = new CountDownLatch(1);
		String[] got = new String[2];
		BackgroundTask<String> t = new BackgroundTask<String>() {
			@Override
			public String doInBackground() {
				// Parks in short steps until the test releases the latch, so the second execute()
				// is tried while the task is still running.
				while (go.getCount() > 0) {
					LockSupport.parkNanos(1000000);
				}
				return "bg:" + UiThread.isOnUiThread();
			}

			@Override
			public void onPostExecute(String result) {
				got[0] = result;
				got[1] = "post:" + UiThread.isOnUiThread();
			}
		};
		t.execute();
		assertThrows(IllegalStateException.class, t::execute);
		go.countDown();
		TestSdk.waitFor(() -> got[1] != null);
		assertArrayEquals(new String[] {"bg:false", "post:true"}, got);
		assertEquals(BackgroundTask.Status.FINISHED, t.status);
		// Execution is refused both while the task is running and after it is FINISHED.
		assertThrows(IllegalStateException.class, t::execute);
	}

	@Test
	public void taskQueueRunsTasksOneAfterAnother() throws Exception {
		TaskQueue q = new TaskQueue();
		List<Integer> done = Collections.synchronizedList(new ArrayList<>());
		AtomicInteger running = new AtomicInteger();
		AtomicInteger most = new AtomicInteger();
		Runnable[] tasks = new Runnable[3];
		for (int i = 0; i < 3; i++) {
			int n = i;
			tasks[i] = () -> {
				// most records the highest number of tasks running at once; 1 means the queue
				// never overlapped tasks.
				most.accumulateAndGet(running.incrementAndGet(), Math::max);
				LockSupport.parkNanos(30000000);
				done.add(n);
				running.decrementAndGet();
			};
		}
		q.enqueue(tasks[0]);
		q.enqueue(tasks[1]);
		// Enqueued from another thread to show that the order still follows the calls.
		Thread other = new Thread(() -> q.enqueue(tasks[2]));
		other.start();
		other.join();
		TestSdk.waitFor(() -> done.size() == 3);
		assertEquals(Arrays.asList(0, 1, 2), done);
		assertEquals(1, most.get());
	}

	@Test
	public void debouncerRunsTaskOnceAfterTheLastPost() {
		TaskQueue q = new TaskQueue();
		AtomicInteger runs = new AtomicInteger();
		Debouncer d = new Debouncer(q, runs::incrementAndGet, 1000);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		d.run();
		// Each run() 600 ms after the last restarts the 1000 ms delay, so 999 ms after the third
		// call nothing has run or been queued.
		main.idleFor(Duration.ofMillis(600));
		d.run();
		main.idleFor(Duration.ofMillis(600));
		d.run();
		main.idleFor(Duration.ofMillis(999));
		assertTrue(q.runningTask == null && q.queue.isEmpty() && runs.get() == 0);
		// The last millisecond makes 1000 ms since the third run(), and the task runs exactly
		// once; 5 s more bring no further run.
		main.idleFor(Duration.ofMillis(1));
		TestSdk.waitFor(() -> runs.get() == 1);
		main.idleFor(Duration.ofSeconds(5));
		TestSdk.waitFor(() -> q.runningTask == null && q.queue.isEmpty());
		assertEquals(1, runs.get());
	}
}
