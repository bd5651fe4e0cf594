/*
 * Receives one banner adapter's load result and applies it to the controller that started it,
 * using its holder's state to ignore late or repeated calls.
 */
package app.mediation;

import android.view.View;

import app.ads.model.MediatedAd;
import app.core.UiThread;

public final class BannerAdapterCallback implements BannerAdapter.Callback {
  public final BannerController outer;
  public final BannerController.BannerHolder holder;
  public final MediatedAd network;

  public BannerAdapterCallback(final BannerController outer,
      final BannerController.BannerHolder holder, final MediatedAd network) {
    this.outer = outer;
    this.holder = holder;
    this.network = network;
  }

  /**
   * A load that arrives while loading, or late after a timeout, becomes the shown banner; the
   * other adapters are destroyed and mediation restarts after the refresh interval.
   */
  @Override
  public void onAdLoaded(final View view) {
    // Calls after LOADED or DESTROYED are ignored, so a second load, or one from a destroyed
    // adapter, cannot replace the shown banner.
    if (holder.state != BannerController.BannerState.LOADING
        && holder.state != BannerController.BannerState.TIMED_OUT) {
      return;
    }
    holder.state = BannerController.BannerState.LOADED;
    outer.currentBanner = holder.wrapper;
    EventStore.getInstance().markShown(outer.slotId, network.mediationId);
    EventStore.getInstance().markLoaded(outer.slotId);
    outer.listener.onView(view);
    // This holder is now LOADED, so destroyAdapters skips it: the shown adapter survives while
    // every other pending one is destroyed and the list is cleared.
    outer.destroyAdapters();
    UiThread.mainHandler.postDelayed(outer.restartTask, outer.refreshIntervalMs);
  }

  @Override
  public void onFailed(final ErrorMapping error) {
    // A failure after a timeout is ignored, because the timeout task already reported it and moved
    // on to the next network.
    if (holder.state == BannerController.BannerState.LOADING) {
      BannerController.BannerHolder.destroy(holder);
      outer.onLoadFailed(network, error);
    }
  }
}
