package app.mediation;

import android.content.Context;
import android.util.Log;

import ads.banner.RemoteConfig;
import app.core.UiThread;
import app.ads.model.MediatedAd;

import java.util.EnumSet;
import java.util.Set;

/** Can attempt to load a single interstitial that may or may not already be loaded. */
public class InterstitialSlot implements InterstitialAdapter.Callback {
  public enum SlotState {
    /** The adapter is loading the interstitial. */
    LOADING,

    /** The adapter has timed out loading the interstitial (but may still be loading it). */
    LOADING_TIMEOUT,

    /** We have successfully loaded an interstitial but haven't used it yet. */
    LOADED,

    /** The interstitial is being opened. */
    OPENING,

    /** We are currently showing the loaded interstitial. */
    OPENED,

    /** This slot is no longer used. */
    DESTROYED
  }

  public interface InterstitialListener {
  }

  public final InterstitialListener listener;
  public SlotState state;
  public final Context context;
  public final AdapterFactory.InterstitialAdapterWrapper adapter;
  public final MediatedAd config;
  public final long loadTimeoutMs;
  public final long showTimeoutMs;

  public InterstitialSlot(final Context context,
      final AdapterFactory.InterstitialAdapterWrapper adapter, final MediatedAd config,
      final InterstitialListener listener) {
    this.context = context;
    this.adapter = adapter;
    this.config = config;
    this.listener = listener;
    final RemoteConfig rc = RemoteConfig.Holder.INSTANCE;
    this.loadTimeoutMs = rc.getLong("medinloti", 5000L);
    this.showTimeoutMs = rc.getLong("medinshoti", 3000L);
  }

  /**
   * Must run on the UI thread. Returns false and logs instead of acting when a late or duplicate
   * adapter callback arrives in an unexpected state.
   */
  public final boolean checkState(final Set<SlotState> allowed, final String actionName) {
    UiThread.assertUiThread();
    final String message = "Mediated interstitial from " + config.getNetwork() + " " + actionName;
    if (allowed.contains(state)) {
      Log.println(Log.DEBUG, "AppBrain", message);
      return true;
    }
    Log.println(Log.DEBUG, "AppBrain",
        message + ", but ignoring because of unexpected state: " + state);
    return false;
  }

  /** The ad loaded: it becomes the controller's current one. */
  @Override
  public final void onLoaded() {
    if (checkState(EnumSet.of(SlotState.LOADING, SlotState.LOADING_TIMEOUT), "loaded")) {
      state = SlotState.LOADED;
      final InterstitialController controller = ((InterstitialCallback) listener).outer;
      controller.slotQueue.current = this;
      controller.listener.onAdLoaded();
    }
  }

  @Override
  public final void onOpened() {
    if (checkState(EnumSet.of(SlotState.OPENING), "opened")) {
      state = SlotState.OPENED;
      final InterstitialCallback callback = (InterstitialCallback) listener;
      EventStore.getInstance().markShown(callback.outer.slotId, callback.config.mediationId);
    }
  }

  /** The ad was closed: the record completes and the controller closes. */
  @Override
  public final void onClosed() {
    if (checkState(EnumSet.of(SlotState.OPENING, SlotState.OPENED), "closed")) {
      final InterstitialController controller = ((InterstitialCallback) listener).outer;
      EventStore.getInstance().markCompleted(controller.slotId);
      controller.close();
      controller.listener.onAdClosed();
    }
  }

  public final void onOpenFailed(final ErrorMapping errorCode) {
    if (checkState(EnumSet.of(SlotState.OPENING), "failed to open: " + errorCode)) {
      destroy();
      final InterstitialCallback callback = (InterstitialCallback) listener;
      EventStore.getInstance().failWith(callback.outer.slotId,
          callback.config.mediationId, errorCode);
      callback.outer.close();
    }
  }

  /**
   * A failure while OPENING is an open failure and closes the whole controller; a failure while
   * loading only destroys this slot and lets the controller try the next network.
   */
  @Override
  public final void onFailed(final ErrorMapping errorCode) {
    if (state == SlotState.OPENING) {
      onOpenFailed(errorCode);
    } else if (checkState(EnumSet.of(SlotState.LOADING, SlotState.LOADING_TIMEOUT),
        "failed to load: " + errorCode)) {
      destroy();
      ((InterstitialCallback) listener).onFailed(errorCode);
    }
  }

  /**
   * Idempotent: state is set to DESTROYED before onDestroy, so a second call or a re-entrant
   * callback returns early.
   */
  public final void destroy() {
    if (state == SlotState.DESTROYED) {
      return;
    }
    Log.println(Log.DEBUG, "AppBrain",
        "Destroying mediated interstitial from " + config.getNetwork());
    state = SlotState.DESTROYED;
    try {
      adapter.adapter.onDestroy();
    } catch (Throwable t) {
      Log.println(Log.INFO, "AppBrain",
          "Error destroying interstitial: " + adapter.network + ", " + t);
    }
  }
}
