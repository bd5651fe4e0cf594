/*
 * Handles the fetched interstitial ad list. It does nothing if the controller has closed, and
 * closes it and reports mediation unavailable when the list is null or empty. Otherwise it records
 * readiness, fills the picker and starts loadNext.
 */
package app.mediation;

import app.core.ResultCallback;
import app.ads.proto.AdList;

public final class InterstitialLoadListener implements ResultCallback<AdList> {
  public final InterstitialController outer;

  public InterstitialLoadListener(final InterstitialController outer) {
    this.outer = outer;
  }

  @Override
  public void onResult(final AdList mediatedAds) {
    if (outer.closed) {
      return;
    }
    if (mediatedAds == null || mediatedAds.getAdapterCount() == 0) {
      outer.close();
      outer.listener.onMediationUnavailable();
      return;
    }
    EventStore.getInstance().markReady(outer.slotId, mediatedAds.requestId);
    // The picker must be filled before loadNext, which picks from it.
    outer.requestQueue.load(mediatedAds);
    InterstitialController.loadNext(outer);
  }
}
