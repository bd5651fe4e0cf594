/*
 * Hosts banner views supplied by a mediation BannerController and keeps that controller in step
 * with visibility. updateAdView creates the controller when the host is shown and no load is
 * pending, and destroys it when the host is hidden. viewListener puts the view it delivers into
 * the banner and reports results through config.notifyLoaded. onResume and onPause forward to the
 * current adapter and log any error. onMeasure measures again with the last known size when the
 * host has collapsed to zero.
 */
package ads.banner;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ads.sdk.AdBannerHost;
import ads.sdk.AdBannerView;
import app.mediation.AdapterFactory.BannerAdapterWrapper;
import app.mediation.BannerController;
import app.mediation.EventStore;

/**
 * Controls banners that show mediated banner views.
 */
public final class ViewBannerController implements AdContainer {
  public final Host host;
  public final InterstitialConfig config;
  public final BannerHost callbacks;

  /**
   * Current mediation controller; null means none is running.
   */
  public BannerController adView;
  public int lastWidth;
  public int lastHeight;

  public ViewBannerController(Host host, InterstitialConfig config, BannerHost callbacks) {
    this.host = host;
    this.config = config;
    this.callbacks = callbacks;
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    AdBannerView.measure(((AdBannerHost) host).view, widthMeasureSpec, heightMeasureSpec);
    // If a dimension is now zero but had a size before, the view is measured again with an exact
    // spec of the old size, so a last width of 320 gives exactly 320.
    boolean reloadWidth = host.getWidth() == 0 && lastWidth > 0;
    boolean reloadHeight = host.getHeight() == 0 && lastHeight > 0;
    if (reloadWidth || reloadHeight) {
      if (reloadWidth) {
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(lastWidth, View.MeasureSpec.EXACTLY);
      }
      if (reloadHeight) {
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(lastHeight, View.MeasureSpec.EXACTLY);
      }

      AdBannerView.measure(((AdBannerHost) host).view, widthMeasureSpec, heightMeasureSpec);
    }
    lastWidth = host.getWidth();
    lastHeight = host.getHeight();
  }

  @Override
  public void loadAd() {
    // When no controller is started, loadAd reports the current state. A newly started one reports
    // later through viewListener. A running controller with no banner yet reports nothing here.
    if (!updateAdView()) {
      if (adView == null) {
        // No banner is shown
        config.notifyLoaded(false);
      } else if (adView.currentBanner != null) {
        // The ad is successfully loaded
        config.notifyLoaded(true);
      }
    }
  }

  @Override
  public void onResume() {
    updateAdView();

    BannerController adView = this.adView;
    if (adView != null) {
      BannerAdapterWrapper adapter = adView.currentBanner;
      if (adapter != null) {
        try {
          adapter.adapter.onResume();
        } catch (Throwable e) {
          Log.println(Log.INFO, "AppBrain", "Error resuming banner: " + adapter.network + ", " + e);
        }
      }
    }
  }

  @Override
  public void onPause() {
    BannerController adView = this.adView;
    if (adView != null) {
      BannerAdapterWrapper adapter = adView.currentBanner;
      if (adapter != null) {
        try {
          adapter.adapter.onPause();
        } catch (Throwable e) {
          Log.println(Log.INFO, "AppBrain", "Error pausing banner: " + adapter.network + ", " + e);
        }
      }
    }
  }

  @Override
  public void refresh() {
    updateAdView();
  }

  /**
   * Destroys the banner when hidden, or starts one when shown; returns true if one was started.
   */
  public boolean updateAdView() {
    if (!host.isShown()) {
      destroyAd();
    } else if (adView == null && !((AdBannerHost) host).view.pendingLoad) {
      adView = BannerController.create(host.getContext(), config.settings, viewListener);
      return true;
    }
    return false;
  }

  public void destroyAd() {
    BannerController adView = this.adView;
    if (adView == null) {
      return;
    }

    // The slot is marked completed only when a banner adapter existed.
    BannerAdapterWrapper adapter = adView.currentBanner;
    if (adapter != null) {
      adapter.destroy();
      EventStore.getInstance().markCompleted(adView.slotId);
    }
    // Adapters are destroyed and the controller is flagged before the reference is dropped and the
    // host cleared.
    adView.destroyAdapters();
    adView.destroyed = true;
    this.adView = null;
    host.addView(null, null);
  }

  public final BannerController.BannerListener viewListener =
      new BannerController.BannerListener() {
        @Override
        public void onView(View view) {
          if (view == null) {
            destroyAd();
            config.notifyLoaded(false);
          } else {
            // Keeps the view's own layout params when present, otherwise full width and wrapped
            // height, and centers it. Existing children are removed first, so only one banner
            // shows.
            ViewGroup.LayoutParams prevLp = view.getLayoutParams();
            FrameLayout.LayoutParams newLp = prevLp == null
                ? new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new FrameLayout.LayoutParams(prevLp);
            newLp.gravity = Gravity.CENTER;
            AdBannerView bannerView = ((AdBannerHost) host).view;
            bannerView.removeAllViews();
            bannerView.addView(view, newLp);
            config.notifyLoaded(true);
          }
        }

        @Override
        public void restart() {
          // Tears down the current controller and starts a new one if the host is still shown.
          destroyAd();
          updateAdView();
        }

        @Override
        public void showOwnBanner() {
          // Drops mediation and hands display back to the host's own banner.
          destroyAd();
          callbacks.showOwnBanner();
        }
      };

  /** The view that can take the SDK's own banner in place of mediated ones. */
  public interface BannerHost {
    void showOwnBanner();
  }
}
