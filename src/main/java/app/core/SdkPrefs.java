package app.core;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.res.context.AppContext;

/**
 * Holds the three SDK preference files, loaded off the UI thread, and the tasks waiting for them.
 */
public final class SdkPrefs {

	/**
	 * Process-wide instance. PrefsInitTask loads it, then flips state to READY.
	 */
	public static final SdkPrefs INSTANCE = new SdkPrefs();

	/**
	 * Each LazyPrefs stays null until load fills it.
	 */
	public final LazyPrefs sdkPrefs = new LazyPrefs("ab_sdk_pref");
	public final LazyPrefs intPrefs = new LazyPrefs("ab_pref_int");
	public final LazyPrefs extPrefs = new LazyPrefs("ab_pref_ext");

	public final TaskQueue preInitQueue = new TaskQueue();
	public final TaskQueue postInitQueue = new TaskQueue();

	// Load state of the preferences, one of the State constants.
	public volatile int state;

	public SdkPrefs() {
		this.state = State.UNINITIALIZED;
	}

	/**
	 * Queues the task to run on the UI thread once the preferences are loaded.
	 * If they are already loaded, it goes to the UI thread right away.
	 */
	public final void runWhenReady(Runnable r) {
		// Only logs a warning. Before init, tasks wait in the queue until a PrefsInitTask drains
		// it.
		checkInitialized();
		// false means state is READY, so the task is not queued and goes straight to the UI
		// thread.
		if (!preInitQueue.enqueue(r)) {
			UiThread.runOnUiThread(r);
		}
	}

	/**
	 * Queues the task to run on the preferences loading thread. If the
	 * preferences are already loaded, it runs in the background when called
	 * on the UI thread and directly otherwise.
	 */
	public final void runInBackground(Runnable r) {
		// Unlike runWhenReady, queued tasks here run on the loading thread, not the UI thread.
		checkInitialized();
		if (!postInitQueue.enqueue(r)) {
			if (UiThread.isOnUiThread()) {
				// Moved off the UI thread so a task that reads prefs cannot block it.
				BackgroundTask.THREAD_POOL_EXECUTOR.execute(r);
			} else {
				// Runs on the calling thread, before this method returns.
				r.run();
			}
		}
	}

	/**
	 * apply writes asynchronously so the UI thread is not blocked. commit writes synchronously so
	 * the value is stored on return.
	 */
	public static void applyEditor(SharedPreferences.Editor edit) {
		if (UiThread.isOnUiThread()) {
			edit.apply();
		} else {
			edit.commit();
		}
	}

	/**
	 * Warns only. It never throws or starts loading.
	 */
	public final void checkInitialized() {
		boolean initialized = state != State.UNINITIALIZED;
		if (!initialized) {
			AppContext.logWarning("SdkPrefs init not called");
		}
	}

	/**
	 * Blocks while state is LOADING. Returns null if loading has not begun.
	 */
	public final PrefsStore getSdkPrefs() {
		return LazyPrefs.get(sdkPrefs);
	}

	public final PrefsStore getIntPrefs() {
		return LazyPrefs.get(intPrefs);
	}

	public final PrefsStore getExtPrefs() {
		return LazyPrefs.get(extPrefs);
	}

	public static final class State {

		/**
		 * The values start at 1, so an int field defaulting to 0 matches none of them.
		 */
		public static final int UNINITIALIZED = 1;
		/**
		 * While LOADING, get waits on the latch instead of returning null.
		 */
		public static final int LOADING = 2;
		/**
		 * Once READY, enqueue refuses new tasks and callers run them directly.
		 */
		public static final int READY = 3;

		protected State() {
		}
	}

	public final class TaskQueue {

		public TaskQueue() {
			this.tasks = new ArrayList<Runnable>();
		}

		/**
		 * Adds a task while the prefs are still loading. Returns false once
		 * loading is done.
		 */
		public final synchronized boolean enqueue(Runnable r) {
			// We need to hold the lock while checking to be sure we don't enqueue
			// after draining.
			if (state == State.READY) {
				// The caller then runs the task itself, so no task is lost after a drain.
				return false;
			}
			tasks.add(r);
			return true;
		}

		// This ensures that the list can't change while reading, so we can iterate
		// over and clear it.
		public final synchronized List<Runnable> drain() {
			// Copied before clearing, so the returned list is unaffected by the clear.
			ArrayList<Runnable> result = new ArrayList<Runnable>(tasks);
			tasks.clear();
			return result;
		}

		/**
		 * Guarded by the queue's lock; use it only through enqueue and drain.
		 */
		public final List<Runnable> tasks;
	}

	public final class LazyPrefs {

		public LazyPrefs(String name) {
			this.name = name;
		}

		public final String name;
		/**
		 * volatile so a thread reading it without waiting on the latch sees the stored value.
		 */
		public volatile PrefsStore prefs;
		/**
		 * Released once by load; any await after that returns at once.
		 */
		public final CountDownLatch loaded = new CountDownLatch(1);

		public static PrefsStore get(LazyPrefs lazy) {
			PrefsStore prefs = lazy.prefs;
			if (prefs == null) {
				// Waits only while LOADING. In other states a null prefs is returned as is.
				if (lazy.outer().state == State.LOADING) {
					try {
						// The one-minute limit keeps a load that never finishes from blocking the
						// caller forever.
						boolean await = lazy.loaded.await(1, TimeUnit.MINUTES);
						if (!await) {
							throw new InterruptedException();
						}
					} catch (InterruptedException e) {
						// Both a timeout after one minute and a real interrupt end up here.
						throw new RuntimeException("Timeout waiting for SharedPreferences to initialize.");
					}
					// Read again after the wait, since the first read was null.
					prefs = lazy.prefs;
				}
			}
			// Still null when nothing has loaded this file and state is not LOADING.
			return prefs;
		}

		private SdkPrefs outer() {
			return SdkPrefs.this;
		}

		public static void load(LazyPrefs lazy) {
			// prefs is assigned before countDown, so released waiters see it.
			lazy.prefs = PrefsStore.get(lazy.name, AppContext.getContext());
			lazy.loaded.countDown();
		}
	}
}
