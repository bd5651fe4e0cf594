package app.mediation;

import com.appbrain.mediation.AppBrainBannerAdapter;

import app.ads.model.MediatedAd;

/**
 * Ties an adapter's result to the controller, the holder it updates and the ad it reports on.
 */
public final class BannerAdapterCallback implements AppBrainBannerAdapter.a {
  public final BannerController outer;
  public final BannerController.BannerHolder holder;
  public final MediatedAd network;

  public BannerAdapterCallback(final BannerController outer,
      final BannerController.BannerHolder holder, final MediatedAd network) {
    this.outer = outer;
    this.holder = holder;
    this.network = network;
  }

}
