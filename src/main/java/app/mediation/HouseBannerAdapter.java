package app.mediation;

import android.content.Context;

import ads.sdk.AdBannerView;
import app.ads.AdConfig;
import app.core.ResultCallback;

/** Mediates the SDK's own banner: an AdBannerView without mediation, loaded for the ad unit. */
public final class HouseBannerAdapter implements BannerAdapter {
  public AdBannerView view;

  @Override
  public boolean loadBanner(final Context context, final String adUnitId, final Callback callback) {
    final AdBannerView banner = new AdBannerView(context);
    // A unit id that is not a number gives null settings.
    banner.config.settings = AdConfig.fromString(adUnitId);
    banner.config.listener = new ResultCallback<Boolean>() {
      @Override
      public void onResult(final Boolean loaded) {
        // Cleared before reporting, so later results from this banner are not passed on.
        banner.config.listener = null;
        // Unboxed here, so a null result would throw NullPointerException.
        if (loaded) {
          callback.onAdLoaded(banner);
        } else {
          callback.onFailed(ErrorMapping.NO_FILL);
        }
      }
    };
    // Stored before loading so onDestroy can reach the banner while it is still loading.
    view = banner;
    banner.loadAd();
    return true;
  }

  /** The view follows its activity's resume and pause itself. */
  @Override
  public void onResume() {
  }

  @Override
  public void onPause() {
  }

  @Override
  public void onDestroy() {
    // Needs a prior loadBanner, which sets view; dropping the listener keeps a late load from
    // reporting.
    view.config.listener = null;
  }
}
