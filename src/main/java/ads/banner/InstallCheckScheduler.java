package ads.banner;

import android.os.SystemClock;

import app.core.BackgroundTask;
import app.core.UiThread;

/**
 * Runs the install checks: one pending run at a time, the earliest asked for wins, and a run asked
 * for while one is running follows it.
 */
public final class InstallCheckScheduler {

	/** elapsedRealtime of the pending run, or -1 when none is pending. */
	public static long pendingAt = -1;
	public static boolean running;
	public static boolean rerun;

	public static final Runnable done = new Runnable() {
		@Override
		public void run() {
			synchronized (InstallCheckScheduler.class) {
				// A run asked for while this one was running starts now, with no delay.
				running = false;
				if (rerun) {
					rerun = false;
					schedule(0L);
				}
			}
		}
	};

	public static final Runnable start = new Runnable() {
		@Override
		public void run() {
			synchronized (InstallCheckScheduler.class) {
				// Cleared first, so a schedule made during the check posts a new run instead of
				// being covered by this one.
				pendingAt = -1;
				if (running) {
					rerun = true;
					return;
				}
				running = true;
			}
			BackgroundTask.THREAD_POOL_EXECUTOR.execute(new InstallCheckTask(AppEventSender.getInstance(), done));
		}
	};

	/** Runs a check after the delay; a negative delay asks for none. */
	public static synchronized void schedule(long delayMs) {
		if (delayMs < 0) {
			return;
		}
		long at = SystemClock.elapsedRealtime() + delayMs;
		// An earlier pending run covers this request. With 5000 pending, asking for 7000 changes
		// nothing, while asking for 3000 moves the run to 3000.
		if (pendingAt >= 0 && pendingAt <= at) {
			return;
		}
		pendingAt = at;
		UiThread.mainHandler.removeCallbacks(start);
		UiThread.mainHandler.postDelayed(start, delayMs);
	}
}
