package app.core;

/**
 * Clears the pending flag and writes the store on the background executor.
 */
public final class FlushTask implements Runnable {
  public final PrefsStore store;

  public FlushTask(PrefsStore store) {
    this.store = store;
  }

  @Override public void run() {
    // Cleared before queueing the write, so an edit made during the write schedules a new flush
    // rather than being lost.
    store.pending.set(false);
    BackgroundTask.THREAD_POOL_EXECUTOR.execute(store.flushTask);
  }
}
