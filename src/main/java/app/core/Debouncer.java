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
    // Cancels any delay still waiting for the same task, so quick repeated calls give one run,
    // delayMillis after the last call.
    Runnable pending = (Runnable) owner.pendingDelays.remove(task);
    if (pending != null) {
      owner.handler.removeCallbacks(pending);
    }

    // Post the specified task to run after the delay.
    DelayedPost delayedPost = new DelayedPost(owner, task);
    owner.pendingDelays.put(task, delayedPost);
    owner.handler.postDelayed(delayedPost, delayMillis);
  }
}
