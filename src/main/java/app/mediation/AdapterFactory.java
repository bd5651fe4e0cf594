/*
 * Turns a mediated ad's network into a live banner or interstitial adapter and supplies what a
 * load needs. Each create method switches on the network. The house network is constructed
 * directly, other networks are created by class name through instantiateAdapter, and the result is
 * paired with its network in a wrapper, or is null when no adapter could be made. buildRequest
 * gates a request on the config's per-format flag and the block list, and getAdUnitId picks
 * between the live and test ad unit ids.
 */
package app.mediation;

import android.util.Log;

import app.ads.AdConfig;
import app.ads.model.AdNetwork;
import app.ads.model.MediatedAd;
import ads.sdk.proto.AdFormat;
import ads.sdk.proto.AdRequest;

/** Used to create mediation adapters. */
public final class AdapterFactory {
  /** A wrapper around a BannerAdapter. */
  public static final class BannerAdapterWrapper {
    public final BannerAdapter adapter;
    public final AdNetwork network;

    public BannerAdapterWrapper(final BannerAdapter adapter, final AdNetwork network) {
      this.adapter = adapter;
      this.network = network;
    }

    /**
     * Any Throwable from the adapter, errors included, is logged at INFO and swallowed, so
     * BannerController.destroyAdapters keeps looping over the remaining holders.
     */
    public final void destroy() {
      try {
        adapter.onDestroy();
      } catch (Throwable t) {
        Log.println(Log.INFO, "AppBrain", "Error destroying banner: " + network + ", " + t);
      }
    }

    @Override
    public final String toString() {
      return network + " adapter (safely wrapped)";
    }
  }

  /** A wrapper around an InterstitialAdapter. */
  public static final class InterstitialAdapterWrapper {
    public final InterstitialAdapter adapter;
    public final AdNetwork network;

    public InterstitialAdapterWrapper(final InterstitialAdapter adapter,
        final AdNetwork network) {
      this.adapter = adapter;
      this.network = network;
    }
  }

  /**
   * Returns null when the config has the format disabled, for any format other than banner or
   * interstitial, and for a blocked ad id, so callers must handle a null request.
   */
  public static AdRequest buildRequest(
      final AdConfig appInfo, final AdFormat format) {
    // Only banner and interstitial have an enable flag; any other format falls to false and so
    // yields null.
    final boolean enabled;
    switch (format) {
      case BANNER: enabled = appInfo.bannerEnabled; break;
      case INTERSTITIAL: enabled = appInfo.interstitialEnabled; break;
      default: enabled = false;
    }
    // A blocked config returns null even when its format is enabled.
    if (!enabled || BlockList.INSTANCE.isBlocked(appInfo)) {
      return null;
    }
    // Starting from the default instance leaves every other field at its default; only format and
    // app id are set.
    final AdRequest.Builder builder = AdRequest.DEFAULT_INSTANCE.toBuilder();
    builder.setFormat(format);
    builder.setAppId(appInfo.appId);
    return (AdRequest) builder.build();
  }

  /**
   * The live id is used when useDefault is true or the ad is not a test ad. The test id is used
   * only when useDefault is false and isTest() is true, as after InterstitialCallback sees a
   * NO_FILL.
   */
  public static String getAdUnitId(final MediatedAd ad, final boolean useDefault) {
    if (useDefault || !ad.isTest()) {
      return ad.adUnitId;
    }
    return ad.testAdUnitId;
  }

  /**
   * Loads the class by name and calls its no-argument constructor. Any Throwable, such as a class
   * absent at runtime or a failing constructor, is logged and turned into null.
   */
  public static Object instantiateAdapter(final String name) {
    try {
      Class<?> cls = Class.forName(name);
      return cls.newInstance();
    } catch (Throwable t) {
      Log.println(Log.INFO, "AppBrain", "Could not create " + name + ", " + t);
    }
    return null;
  }

  /**
   * Returns null when the ad names no network, the network has no banner adapter here, or
   * reflective creation fails. HOUSE is built directly because its class is always on the
   * classpath.
   */
  public static BannerAdapterWrapper createBannerAdapter(final MediatedAd m) {
    // An ad with no network cannot be mapped to an adapter.
    if (!m.hasNetwork()) {
      return null;
    }
    final AdNetwork n = m.getNetwork();
    final BannerAdapter adapter;
    switch (n) {
      case HOUSE: adapter = new HouseBannerAdapter(); break;

      case ADMOB:
        adapter = (BannerAdapter) instantiateAdapter(
            "com.appbrain.mediation.AdMobAppBrainBannerAdapter");
        break;

      case MOPUB:
        adapter = (BannerAdapter) instantiateAdapter(
            "com.appbrain.mopub.MoPubAppBrainBannerAdapter");
        break;

      case INMOBI:
        adapter = (BannerAdapter) instantiateAdapter(
            "com.appbrain.inmobi.InMobiAppBrainBannerAdapter");
        break;

      case FACEBOOK:
        adapter = (BannerAdapter) instantiateAdapter(
            "com.appbrain.facebook.FacebookAppBrainBannerAdapter");
        break;

      // Networks with no banner adapter, including the one mapped only for interstitials, end here
      // as null.
      default: adapter = null;
    }
    // A failed reflective creation and an unmapped network both give null, which BannerController
    // reports as ADAPTER_NOT_FOUND.
    return adapter == null ? null : new BannerAdapterWrapper(adapter, n);
  }

  /**
   * Mirrors createBannerAdapter for interstitials with one more network mapped. Null, for no
   * network, an unmapped network or a failed creation, makes loadNext record ADAPTER_NOT_FOUND and
   * pick again.
   */
  public static InterstitialAdapterWrapper createInterstitialAdapter(final MediatedAd m) {
    if (!m.hasNetwork()) {
      return null;
    }
    final AdNetwork n = m.getNetwork();
    final InterstitialAdapter adapter;
    switch (n) {
      case HOUSE: adapter = new HouseInterstitialAdapter(); break;

      case ADMOB:
        adapter = (InterstitialAdapter) instantiateAdapter(
            "com.appbrain.mediation.AdMobAppBrainInterstitialAdapter");
        break;

      case MOPUB:
        adapter = (InterstitialAdapter) instantiateAdapter(
            "com.appbrain.mopub.MoPubAppBrainInterstitialAdapter");
        break;

      case INMOBI:
        adapter = (InterstitialAdapter) instantiateAdapter(
            "com.appbrain.inmobi.InMobiAppBrainInterstitialAdapter");
        break;

      case CHARTBOOST:
        adapter = (InterstitialAdapter) instantiateAdapter(
            "com.appbrain.chartboost.ChartboostAppBrainInterstitialAdapter");
        break;

      case FACEBOOK:
        adapter = (InterstitialAdapter) instantiateAdapter(
            "com.appbrain.facebook.FacebookAppBrainInterstitialAdapter");
        break;

      default: adapter = null;
    }
    return adapter == null ? null : new InterstitialAdapterWrapper(adapter, n);
  }
}
