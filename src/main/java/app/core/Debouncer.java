package app.core;

/**
 * Prevents double-posts: cancels an earlier delayed post of the task and posts it again.
 */
public final class Debouncer implements Runnable {

  public final TaskQueue owner;
  public final Runnable task;
  public final long delayMillis;

  public Debouncer(TaskQueue owner, Runnable task, long delayMillis) {
    this.owner = owner;
    this.task = task;
    this.delayMillis = delayMillis;
  }

  @Override public void run() {
    TaskQueue taskQueue = owner;
    Runnable t = task;
    long delay = delayMillis;
    // Cancels any delay still waiting for the same task, so quick repeated calls give one run,
    // delayMillis after the last call.
    Runnable pending = (Runnable) taskQueue.pendingDelays.remove(t);
    if (pending != null) {
      taskQueue.handler.removeCallbacks(pending);
    }

    // Post the specified task to run after the delay.
    DelayedPost delayedPost = new DelayedPost(taskQueue, t);
    taskQueue.pendingDelays.put(t, delayedPost);
    taskQueue.handler.postDelayed(delayedPost, delay);
  }
}
