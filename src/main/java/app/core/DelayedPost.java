package app.core;

/**
 * Removes the given {@code task} from the pending delays and adds it to the queue.
 */
public final class DelayedPost implements Runnable {

  public final TaskQueue taskQueue;

  public final Runnable task;

  public DelayedPost(TaskQueue taskQueue, Runnable task) {
    this.taskQueue = taskQueue;
    this.task = task;
  }

  @Override public void run() {
    // Removed before enqueueing, so a new Debouncer run after this point posts a fresh delay
    // instead of cancelling this one.
    taskQueue.pendingDelays.remove(task);
    taskQueue.enqueue(task);
  }
}
