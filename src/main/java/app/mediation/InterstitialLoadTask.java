/*
 * Once the SDK is ready, fetches the interstitial ad list through the shared config cache,
 * creating the cache on first use, and hands the result to InterstitialLoadListener.
 */
package app.mediation;

import ads.sdk.proto.AdFormat;

public final class InterstitialLoadTask implements Runnable {
  public final InterstitialController controller;

  public InterstitialLoadTask(final InterstitialController controller) {
    this.controller = controller;
  }

  @Override
  public void run() {
    if (ConfigCache.instance == null) {
      ConfigCache.instance = new ConfigCache();
    }
    ConfigCache.instance.fetchConfig(controller.config, AdFormat.INTERSTITIAL,
        new InterstitialLoadListener(controller));
  }
}
