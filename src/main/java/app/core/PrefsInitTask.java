/*
 * Loads the three preference stores, sets up Experiments from the SDK store and marks SdkPrefs
 * READY, then posts queued UI tasks to the main thread and runs queued background tasks here.
 */
package app.core;

import app.res.context.AppContext;

public final class PrefsInitTask implements Runnable {

  public PrefsInitTask(SdkPrefs prefs) {
    this.prefs = prefs;
  }

  @Override
  public final void run() {
    SdkPrefs.LazyPrefs.load(prefs.sdkPrefs);
    Experiments.init(prefs.sdkPrefs.prefs, AppContext.getContext().getPackageName());
    SdkPrefs.LazyPrefs.load(prefs.intPrefs);
    SdkPrefs.LazyPrefs.load(prefs.extPrefs);
    // Set before draining, so enqueue refuses new tasks from now on and none can slip in after the
    // drains.
    prefs.state = SdkPrefs.State.READY;

    UiThread.mainHandler.post(new Runnable() {
      @Override
      public void run() {
        for (Runnable r : prefs.preInitQueue.drain()) {
          r.run();
        }
      }
    });

    for (Runnable r : prefs.postInitQueue.drain()) {
      r.run();
    }
  }

  public final SdkPrefs prefs;
}
