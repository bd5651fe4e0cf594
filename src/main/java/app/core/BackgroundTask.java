package app.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Can be used to dispatch work to a background thread and notify the result
 * back on the main thread.
 *
 * The result of doInBackground() is delivered to onPostExecute() on the main thread.
 */
public abstract class BackgroundTask<Result> {

  /**
   * Indicates the current status of the task. Each status will be set only once
   * during the lifetime of a task.
   */
  public static final class Status {
    /**
     * Indicates that the task has not been executed yet.
     */
    public static final int PENDING = 1;

    /**
     * Indicates that the task is running.
     */
    public static final int RUNNING = 2;

    /**
     * Indicates that {@link BackgroundTask#onPostExecute(Object)} has finished.
     */
    public static final int FINISHED = 3;

    /**
     * Holds the states in the order a task passes through them.
     */
    public static final int[] values = new int[] { PENDING, RUNNING, FINISHED };

    protected Status() { }
  }

  /**
   * Message payload for the main handler.
   */
  public static final class TaskMessage {
    public final BackgroundTask task;
    public final Object[] args;

    public TaskMessage(BackgroundTask task, Object... args) {
      this.task = task;
      this.args = args;
    }
  }

  public static abstract class WorkerCallable implements Callable {
    public Object[] params;
  }

  /** Delivers results on the main thread. */
  public static final class MainHandler extends Handler {
    public MainHandler() {
      super(Looper.getMainLooper());
    }

    @Override public final void handleMessage(Message msg) {
      TaskMessage data = (TaskMessage) msg.obj;
      int what = msg.what;
      // Only message 1 (deliver result) is handled; other codes are ignored.
      if (what == 1) {
        // onPostExecute
        Object result = data.args[0];
        BackgroundTask task = data.task;
        // A cancelled task still becomes FINISHED but its onPostExecute is skipped.
        if (!task.cancelled.get()) {
          task.onPostExecute(result);
        }
        task.status = Status.FINISHED;
      }
    }
  }

  public static MainHandler mainHandler;

  /**
   * Created lazily under the class lock so only one handler exists.
   */
  public static Handler getMainHandler() {
    synchronized (BackgroundTask.class) {
      if (mainHandler == null) {
        mainHandler = new MainHandler();
      }
      return mainHandler;
    }
  }

  public static final ThreadFactory threadFactory = new ThreadFactory() {
    private final AtomicInteger mCount = new AtomicInteger(1);

    public final Thread newThread(Runnable r) {
      return new Thread(r, "_AsyncTask #" + mCount.getAndIncrement());
    }
  };

  /**
   * Twice the CPU count, kept between 4 and 16 threads; for example 8 cores gives 16, 1 core gives
   * 4.
   */
  public static final ExecutorService threadPool =
      Executors.newFixedThreadPool(Math.min(16, Math.max(4, PlatformHelper.getInstance().getProcessorCount() * 2)),
          threadFactory);

  /**
   * An {@link Executor} that can be used to execute tasks in parallel.
   */
  public static volatile ExecutorService THREAD_POOL_EXECUTOR;

  static {
    THREAD_POOL_EXECUTOR = threadPool;
  }

  public volatile int status = Status.PENDING;
  public final AtomicBoolean cancelled = new AtomicBoolean();
  public final AtomicBoolean started = new AtomicBoolean();

  public final WorkerCallable worker =
      new WorkerCallable() {
        @Override public final Object call() {
          // Set before the work runs, so done() knows the worker already posted and does not post
          // a second time.
          started.set(true);
          Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
          Object result = doInBackground();
          return postResult(result);
        }
      };

  public final FutureTask future =
      new FutureTask(worker) {
        @Override public final void done() {
          try {
            Object result = get();
            // Posts only when call() never ran, so each task delivers exactly one result message.
            if (!started.get()) {
              postResult(result);
            }
          } catch (InterruptedException e) {
          } catch (ExecutionException e) {
            // A failure in doInBackground is rethrown on the pool thread rather than delivered to
            // the main thread.
            throw new RuntimeException("An error occurred while executing doInBackground()",
                e.getCause());
          } catch (CancellationException e) {
            // Cancelled before it started: a null result is still posted, so status reaches
            // FINISHED.
            if (!started.get()) {
              postResult(null);
            }
          }
        }
      };

  /** Override this to implement the background work. */
  public abstract Result doInBackground();

  /**
   * This gets called on the main thread after doInBackground() is finished. Use this
   * to process the result of the background operation.
   */
  public void onPostExecute(Result result) {
  }

  /**
   * Posts the result to the main thread.
   */
  public final Object postResult(Object result) {
    getMainHandler().obtainMessage(1, new TaskMessage(this, result)).sendToTarget();
    return result;
  }

  /**
   * Executes the task on the thread pool. A task can be executed only once.
   */
  public final BackgroundTask<Result> execute(Object... params) {
    Executor executor = THREAD_POOL_EXECUTOR;
    // Status moves from PENDING to RUNNING here and to FINISHED only on the main handler; any
    // other state rejects a second execute.
    if (status == Status.PENDING) {
      status = Status.RUNNING;
      worker.params = params;
      executor.execute(future);
    } else {
      if (status == Status.RUNNING) {
        throw new IllegalStateException(
            "Cannot execute task: the task is already running.");
      }
      if (status == Status.FINISHED) {
        throw new IllegalStateException(
            "Cannot execute task: the task has already been executed "
                + "(a task can be executed only once)");
      }
    }
    return this;
  }
}
