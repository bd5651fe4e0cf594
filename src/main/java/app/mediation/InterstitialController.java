/*
 * Runs interstitial mediation for one slot tied to an activity. It waits for the SDK, fetches the
 * ad list, then tries one mediated ad at a time through an InterstitialSlot until one loads, and
 * shows it on request. loadNext is reentered from slot failures and timeouts, while slotQueue
 * holds every slot, the loaded current one and whether a show began. The controller closes on
 * activity destruction, no fill, a failed show or the ad closing, and afterwards show refuses and
 * the load listener ignores results.
 */
package app.mediation;

import android.app.Activity;
import android.util.Log;

import app.ads.AdConfig;
import app.ads.AdRequestListener;
import ads.banner.ActivityLifecycleHelper;
import ads.banner.RemoteConfig;
import app.core.UiThread;
import app.ads.model.MediatedAd;
import ads.sdk.proto.AdFormat;
import app.core.SdkPrefs;
import app.res.context.AppContext;

public class InterstitialController {
  public final WeightedPicker requestQueue = new WeightedPicker();
  public final InterstitialQueue slotQueue = new InterstitialQueue();
  public final AdConfig config;
  public final Activity activity;
  public final String slotId;
  public final AdRequestListener listener;
  public boolean closed;
  public boolean useDefaultId = true;
  public boolean retryScheduled;
  public final ActivityLifecycleHelper.ActivityLifecycleCallbacks lifecycleCallback;

  public InterstitialController(final Activity activity, final AdConfig config, final String slotId,
      final AdRequestListener listener) {
    this.activity = activity;
    this.config = config;
    this.slotId = slotId;
    this.listener = listener;
    // Closing when the activity is destroyed releases every slot's adapter; close also unregisters
    // this callback.
    final ActivityLifecycleHelper.ActivityLifecycleCallbacks callback =
        new ActivityLifecycleHelper.ActivityLifecycleCallbacks() {

      @Override
      public void onActivityDestroyed() {
        close();
      }

      @Override
      public void onActivityPaused() {}

      @Override
      public void onActivityResumed() {}
    };
    ActivityLifecycleHelper.register(activity, callback);
    lifecycleCallback = callback;
  }

  public final void close() {
    // Runs on the UI thread, where the slot callbacks also check they run; closed turns repeated
    // calls into no-ops.
    UiThread.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (closed) {
          return;
        }
        closed = true;
        // Every slot is destroyed, including a loaded or open one; destroy skips slots already
        // DESTROYED.
        for (InterstitialSlot slot : slotQueue.slots) {
          slot.destroy();
        }
        slotQueue.slots.clear();
        slotQueue.current = null;
        ActivityLifecycleHelper.unregister(lifecycleCallback);
      }
    });
  }

  /**
   * Picks ads until one has an adapter, then starts its load. It returns early once a show began
   * or while any slot is LOADING or LOADED, so only one attempt runs at a time and a loaded ad is
   * not replaced.
   */
  public static void loadNext(final InterstitialController controller) {
    MediatedAd ad;
    AdapterFactory.InterstitialAdapterWrapper wrapper;
    while (true) {
      if (controller.slotQueue.shown) {
        return;
      }
      boolean active = false;
      for (InterstitialSlot slot : controller.slotQueue.slots) {
        if (slot.state == InterstitialSlot.SlotState.LOADING
            || slot.state == InterstitialSlot.SlotState.LOADED) {
          active = true;
          break;
        }
      }
      if (active) {
        return;
      }
      ad = controller.requestQueue.pick();
      if (ad == null) {
        boolean anyTimedOut = false;
        for (InterstitialSlot slot : controller.slotQueue.slots) {
          if (slot.state == InterstitialSlot.SlotState.LOADING_TIMEOUT) {
            anyTimedOut = true;
            break;
          }
        }
        // A timed-out slot can still call onLoaded, so no fill waits for the remote retry interval
        // (default 10000 ms) and is scheduled only once.
        if (anyTimedOut) {
          // A timed-out interstitial may still load, so wait before reporting no fill.
          if (!controller.retryScheduled) {
            controller.retryScheduled = true;
            final long retryInterval =
                RemoteConfig.Holder.INSTANCE.getLong("medinwati", 10000L);
            UiThread.mainHandler.postDelayed(new InterstitialNoFillTask(controller),
                retryInterval);
          }
        } else {
          // Candidates are exhausted with nothing pending: record the dismissal, close, then
          // report NO_FILL.
          EventStore.getInstance().markDismissed(controller.slotId);
          controller.close();
          controller.listener.onAdFailed(AdRequestListener.Reason.NO_FILL);
        }
        return;
      }
      wrapper = AdapterFactory.createInterstitialAdapter(ad);
      if (wrapper != null) {
        break;
      }
      // An ad with no adapter is recorded and the loop picks again instead of failing the slot.
      EventStore.getInstance().recordError(controller.slotId, ad.mediationId,
          ErrorMapping.ADAPTER_NOT_FOUND);
    }
    final InterstitialSlot slot = new InterstitialSlot(controller.activity, wrapper, ad,
        new InterstitialCallback(controller, ad));
    if (controller.slotQueue.shown) {
      AppContext.logWarning("Interstitial already shown");
    } else {
      controller.slotQueue.slots.add(slot);
    }
    final boolean useDefault = controller.useDefaultId;
    // A freshly built slot has no state yet, so its request starts here.
    if (slot.state == null) {
      slot.state = InterstitialSlot.SlotState.LOADING;
      Log.println(Log.DEBUG, "AppBrain",
          "Requesting mediated interstitial from " + slot.config.getNetwork());
      final String adUnitId = AdapterFactory.getAdUnitId(slot.config, useDefault);
      boolean requested = false;
      try {
        // The slot is itself the adapter callback, so onLoaded and onFailed arrive in
        // InterstitialSlot.
        slot.adapter.adapter.requestInterstitialAd(slot.context, adUnitId, slot);
        requested = true;
      } catch (Throwable t) {
        Log.println(Log.INFO, "AppBrain",
            "Error requesting interstitial: " + slot.adapter.network + ", " + t);
      }
      // A throw counts as failure: onFailed destroys the slot and, through InterstitialCallback,
      // calls loadNext for the next ad. Otherwise the load timeout (default 5000 ms) moves a
      // silent load to LOADING_TIMEOUT.
      if (!requested) {
        slot.onFailed(ErrorMapping.ERROR);
      } else {
        UiThread.mainHandler.postDelayed(new InterstitialLoadTimeoutTask(slot),
            slot.loadTimeoutMs);
      }
    }
  }

  /**
   * Shows the loaded interstitial. Returns false when none is loaded; a failure to show closes the
   * controller.
   */
  public final boolean show() {
    // Only the slot set by onLoaded can be shown.
    final InterstitialSlot slot = slotQueue.current;
    if (closed || slot == null || slot.state != InterstitialSlot.SlotState.LOADED) {
      return false;
    }
    // shown is set before the adapter call, so loadNext stops trying networks even if this show
    // fails.
    slot.state = InterstitialSlot.SlotState.OPENING;
    slotQueue.shown = true;
    boolean showing = false;
    try {
      showing = slot.adapter.adapter.showInterstitial();
    } catch (Throwable t) {
      Log.println(Log.INFO, AppContext.TAG, "Error showing interstitial: " + slot.adapter.network
          + ", " + t);
    }
    // onOpenFailed destroys the slot, records the failure and closes the controller.
    if (!showing) {
      slot.onOpenFailed(ErrorMapping.ERROR);
      return false;
    }
    // If onOpened has not arrived within showTimeoutMs (default 3000 ms), the task records a
    // timeout.
    UiThread.mainHandler.postDelayed(new InterstitialShowTimeoutTask(slot), slot.showTimeoutMs);
    return true;
  }

  /** Creates the controller and starts loading once the SDK is ready. */
  public static InterstitialController create(final Activity activity, final AdConfig adConfig,
      final AdRequestListener requestListener) {
    // The record is created first so slotId exists for every later event.
    final String slotId =
        EventStore.getInstance().createRecord(adConfig, AdFormat.INTERSTITIAL);
    final InterstitialController result =
        new InterstitialController(activity, adConfig, slotId, requestListener);
    // Loading waits for SDK readiness; InterstitialLoadTask then fetches the ad list.
    SdkPrefs.INSTANCE.runWhenReady(new InterstitialLoadTask(result));
    return result;
  }
}
