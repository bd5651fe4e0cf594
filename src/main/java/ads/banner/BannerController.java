/*
 * Sizes a banner view and fills it with the SDK's own ads. onMeasure resolves a desired size from
 * the configured size classes, measures the child exactly, and posts layoutTask, which records the
 * host size, rebuilds the ad view and tries the impression. loadAd runs a one-time check that
 * decides whether any ad is shown, and then either fetches a server response through the shared
 * AdCache or uses DefaultAdLoader. The local paths end in finishLoad, and loadCallback, which is
 * handed to the server path, ends the same way. trackImpression reports at most once per
 * controller.
 */
package ads.banner;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;

import ads.sdk.AdBannerHost;
import ads.sdk.AdBannerView;
import app.ads.AdConfig;
import app.core.AppEnvironment;
import app.core.BackgroundTask;
import app.core.DensityUtil;
import ads.sdk.core.NetworkProbe;
import app.core.ResultCallback;
import app.core.UiThread;
import ads.sdk.proto.AdFormat;
import app.res.context.AppContext;

/**
 * Banner ad container.
 */
public final class BannerController implements AdContainer {
  public final Host host;
  public final InterstitialConfig adConfig;

  /**
   * Set once the check in loadAd has started; after that, loadAd and refresh never repeat it.
   */
  public boolean sampleChecked;
  /**
   * Blocks re-entry into loadAd until finishLoad clears it.
   */
  public boolean loadingInProgress;
  public AdLoader adLoader;
  public AdLoader.LoadedAd currentAd;
  /**
   * Last size applied by updateSize, starting at zero, so the first nonzero host size triggers
   * updateView.
   */
  public int width;
  public int height;
  public boolean impressionReported;

  public BannerController(Host host, InterstitialConfig adConfig) {
    this.host = host;
    this.adConfig = adConfig;

    // Sets the global DensityUtil.scale so that scaled sizes in the layout preview follow the
    // preview's density.
    if (host.isInEditMode()) {
      // In the layout editor, take the display density from the preview's resources
      Resources res = host.getContext().getResources();
      if (res != null) {
        DensityUtil.scale = res.getDisplayMetrics().density;
      }
    }
  }

  /**
   * Will perform measurements and call updateSize later.
   */
  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    Context context = host.getContext();
    AdBannerView.BannerSize widthSize = adConfig.widthSize;
    final int desiredWidth;
    // RESPONSIVE becomes LARGE on tablets and STANDARD elsewhere. An unhandled size logs a warning
    // and falls through to STANDARD. MATCH_PARENT asks for ten times the large width, so under an
    // AT_MOST spec resolveSize caps it at the space available.
    switch (widthSize == AdBannerView.BannerSize.RESPONSIVE
        ? UiThread.isTablet(context)
            ? AdBannerView.BannerSize.LARGE
            : AdBannerView.BannerSize.STANDARD
        : widthSize) {
      default:
        AppContext.logWarning("Non resolved banner size: " + widthSize);
      case STANDARD:
        desiredWidth = DensityUtil.scale(320.0F);
        break;
      case LARGE:
        desiredWidth = DensityUtil.scale(480.0F);
        break;
      case MATCH_PARENT:
        desiredWidth = DensityUtil.scale(480.0F) * 10;
        break;
    }
    final int width = resolveSize(widthMeasureSpec, desiredWidth);

    AdBannerView.BannerSize heightSize = adConfig.heightSize;
    final int desiredHeight;
    // Height follows the same rule, with 50 for standard and 90 for large before scaling.
    switch (heightSize == AdBannerView.BannerSize.RESPONSIVE
        ? UiThread.isTablet(context)
            ? AdBannerView.BannerSize.LARGE
            : AdBannerView.BannerSize.STANDARD
        : heightSize) {
      default:
        AppContext.logWarning("Non resolved banner size: " + heightSize);
      case STANDARD:
        desiredHeight = DensityUtil.scale(50.0F);
        break;
      case LARGE:
        desiredHeight = DensityUtil.scale(90.0F);
        break;
      case MATCH_PARENT:
        desiredHeight = DensityUtil.scale(90.0F) * 10;
        break;
    }
    final int height = resolveSize(heightMeasureSpec, desiredHeight);

    // The child is measured to exactly the resolved size, whatever it would want itself.
    int childSpecWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
    int childSpecHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
    AdBannerView.measure(((AdBannerHost) host).view, childSpecWidth, childSpecHeight);

    if (host.isInEditMode()) {
      // Don't do async stuff, just directly update
      updateSize();
      return;
    }

    // Update the user-visible width and height later on the UI thread,
    // outside of the current measure pass.
    AdBannerView view = ((AdBannerHost) host).view;
    // Removing before posting keeps at most one pending layoutTask, however many measure passes
    // run.
    view.removeCallbacks(layoutTask);
    view.post(layoutTask);
  }

  @Override
  public void refresh() {
    // Once the check has run, refresh only retries the impression. Before that, it starts loading
    // only when the host is visible or in the editor.
    if (sampleChecked) {
      trackImpression();
    } else {
      // Load once the view is shown
      if (host.isShown() || host.isInEditMode()) {
        loadAd();
      }
    }
  }

  @Override
  public void onResume() {
    if (currentAd != null) {
      currentAd.resume();
    }
  }

  @Override
  public void onPause() {
    if (currentAd != null) {
      currentAd.pause();
    }
  }

  @Override
  public void loadAd() {
    if (loadingInProgress) {
      return;
    }
    loadingInProgress = true;
    if (sampleChecked) {
      finishLoad();
      return;
    }

    sampleChecked = true;

    final ResultCallback<Boolean> sampleCheckCallback =
        new ResultCallback<Boolean>() {
          @Override
          public void onResult(Boolean b) {
            // True means ads may be shown. Outside the editor, a fraction set by remote value nbp
            // (default 0.05, about 5 loads in 100) takes the server path. The editor always uses
            // the default loader.
            if (b) {
              boolean sampled = false;
              if (!host.isInEditMode()) {
                double sampleRate = RemoteConfig.getDouble("nbp", 0.05);
                sampled = Math.random() < sampleRate;
              }
              final Context activity = UiThread.findActivity(host.getContext());
              if (sampled) {
                AdConfig settings = adConfig.settings;
                // Without settings the slot is null, which AdCache sends as no id.
                Integer slot = settings != null ? settings.appId : null;
                if (AdCache.instance == null) {
                  AdCache.instance = new AdCache();
                }
                AdCache.instance.fetch(
                    AdFormat.BANNER,
                    slot,
                    adConfig.query,
                    new ServerAdLoader.ResponseCallback(loadCallback, activity, adConfig));
              } else {
                adLoader = new DefaultAdLoader(activity, adConfig);
                updateView();
                finishLoad();
              }
            } else {
              // Make sure ad view has no ad
              adLoader = null;
              updateView();
              finishLoad();
            }
          }
        };

    // Order matters. Editor or connected gives true. Otherwise a storeInstalled value of -1 gives
    // false without probing, and only the remaining case runs the background probe.
    if (host.isInEditMode() || NetworkState.INSTANCE.isConnected()) {
      // In the editor or when already connected, say true immediately
      sampleCheckCallback.onResult(true);
    } else if (((Integer) AppEnvironment.storeInstalled.get()).intValue() == -1) {
      sampleCheckCallback.onResult(false);
    } else {
      new BannerSampleTask(this, sampleCheckCallback).execute();
    }
  }

  public final ResultCallback loadCallback =
      new ResultCallback() {
        @Override
        public void onResult(Object result) {
          // A null result falls back to DefaultAdLoader, so a loader is always set here.
          AdLoader loader = (AdLoader) result;
          if (loader == null) {
            loader = new DefaultAdLoader(host.getContext(), adConfig);
          }
          adLoader = loader;
          updateView();
          finishLoad();
        }
      };

  /**
   * loadingInProgress is cleared last, after notifyLoaded, so a loadAd triggered from inside the
   * notification returns early.
   */
  public void finishLoad() {
    trackImpression();
    adConfig.notifyLoaded(adLoader != null);
    loadingInProgress = false;
  }

  public final Runnable layoutTask = new Runnable() {
    @Override
    public void run() {
      updateSize();
      trackImpression();
    }
  };

  /**
   * EXACTLY takes the spec size, AT_MOST the smaller of spec and desired (400 and 480 give 400),
   * and UNSPECIFIED or any other mode the desired size.
   */
  public static int resolveSize(int spec, int desired) {
    int result;
    int specMode = View.MeasureSpec.getMode(spec);
    int specSize = View.MeasureSpec.getSize(spec);
    switch (specMode) {
      case View.MeasureSpec.EXACTLY:
        result = specSize;
        break;
      case View.MeasureSpec.AT_MOST:
        result = Math.min(specSize, desired);
        break;
      case View.MeasureSpec.UNSPECIFIED:
      default:
        result = desired;
        break;
    }

    return result;
  }

  public void updateSize() {
    final int width = host.getWidth();
    final int height = host.getHeight();
    // An unchanged size skips the rebuild, so repeated layout passes don't recreate the ad.
    if (this.width == width && this.height == height) {
      return;
    }

    this.width = width;
    this.height = height;
    updateView();
  }

  public void updateView() {
    // With no loader, or when createAd returns null, addView(null, null) clears the host.
    currentAd = adLoader == null ? null : adLoader.createAd(width, height);
    if (currentAd == null) {
      this.host.addView(null, null);
      return;
    }

    View view = currentAd.view;

    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);

    this.host.addView(view, params);
  }

  public void trackImpression() {
    if (impressionReported) {
      return;
    }
    // Nothing is reported until a loader and an ad exist and the host is shown. impressionReported
    // stays false until then, so later calls can still report.
    if (adLoader == null || currentAd == null) {
      return;
    }
    if (!host.isShown()) {
      return;
    }
    if (host.isInEditMode()) {
      // Don't track anything in IDE
      return;
    }
    impressionReported = true;

    String campaignId = currentAd.adId;
    // The ad's adId is reported under the event name bcsample.
    Analytics.getInstance().track(campaignId, "bcsample");
  }

  /**
   * Measures network latency off the UI thread and turns it into the yes or no answer that
   * loadAd's check needs.
   */
  public static final class BannerSampleTask extends BackgroundTask<Integer> {
    public final BannerController controller;
    public final ResultCallback<Boolean> callback;

    public BannerSampleTask(BannerController controller, ResultCallback<Boolean> callback) {
      this.controller = controller;
      this.callback = callback;
    }

    @Override
    public Integer doInBackground() {
      return NetworkProbe.getInstance().pingMs();
    }

    @Override
    public void onPostExecute(Integer probeResult) {
      boolean result = false;
      // Only a probe result of 5000 or more can pass. It then passes at the remote rate for
      // bmedsample or bsample (default 1.0), clamped to 0..1, so a rate of 1.5 acts as 1 and
      // always passes.
      if (probeResult >= 5000) {
        double random = Math.random();
        String sampleKey = controller.adConfig.useMediation ? "bmedsample" : "bsample";
        result = random < Math.max(0.0, Math.min(1.0, RemoteConfig.getDouble(sampleKey, 1.0)));
      }

      // Report whether to continue
      callback.onResult(result);
    }
  }
}
