/*
 * Turns an interstitial slot's load failure into an error record and a move to the controller's
 * next network.
 */
package app.mediation;

import app.ads.model.MediatedAd;

public final class InterstitialCallback implements InterstitialSlot.InterstitialListener {

  public final InterstitialController outer;
  public final MediatedAd config;
  public boolean notified;

  public InterstitialCallback(final InterstitialController outer, final MediatedAd config) {
    this.outer = outer;
    this.config = config;
  }

  public final void onFailed(final ErrorMapping errorCode) {
    // After a no-fill, later requests for test ads use the test ad unit id (see getAdUnitId);
    // nothing here sets the flag back.
    if (errorCode == ErrorMapping.NO_FILL) {
      outer.useDefaultId = false;
    }
    EventStore.getInstance().recordError(outer.slotId, config.mediationId, errorCode);
    InterstitialController.loadNext(outer);
  }

}
