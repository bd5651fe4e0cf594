package app.core;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * An in-memory task queue that runs its tasks one after another in the background.
 */
public final class TaskQueue {
  public BackgroundTask runningTask;
  /**
   * Always true, so enqueue always goes through SdkPrefs.runWhenReady and never calls executeNext
   * directly.
   */
  public final boolean isSerial = true;

  /**
   * Tasks waiting to be run.
   */
  public final Queue queue = new LinkedList();

  public final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * Delayed tasks mapped to the runnables posted for them.
   */
  public final Map pendingDelays = new HashMap();

  /**
   * Runs a queued task in the background and starts the next one when it is done.
   */
  private class Task extends BackgroundTask {

    private final Runnable next;

    public Task(Runnable next) {
      this.next = next;
    }

    @Override public final void onPostExecute(Object result) {
      // Runs on the main thread, and that is the only place that clears runningTask, so at most
      // one task runs at a time.
      runningTask = null;
      executeNext();
    }

    /**
     * Runs the task; always returns null.
     */
    @Override public final Object doInBackground() {
      next.run();
      return null;
    }

  }

  public final Runnable flushRunnable = new Runnable() {
    @Override public void run() {
      executeNext();
    }
  };

  public final void executeNext() {
    // A task is still running; its onPostExecute will start the next one.
    if (runningTask != null) {
      return;
    }
    Runnable next = (Runnable) queue.poll();
    if (next == null) {
      return;
    }
    runningTask = new Task(next);

    runningTask.execute();
  }

  /**
   * Enqueues the given task. The task will be executed at some point in the future. Could also
   * be called from a thread other than the UiThread.
   */
  public final void enqueue(final Runnable task) {
    // The queue and runningTask are touched only on the UI thread, which lets them work without
    // locks.
    UiThread.runOnUiThread(new Runnable() {
      @Override public void run() {
        queue.add(task);
        if (isSerial) {
          SdkPrefs.INSTANCE.runWhenReady(flushRunnable);
        } else {
          executeNext();
        }
      }
    });
  }
}
