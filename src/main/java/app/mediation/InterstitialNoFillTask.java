/*
 * Delayed no-fill report for an interstitial. If the controller is still open and no slot loaded
 * during the wait, it records the dismissal, closes the controller and reports NO_FILL.
 */
package app.mediation;

import app.ads.AdRequestListener;

public final class InterstitialNoFillTask implements Runnable {

  public final InterstitialController outer;

  public InterstitialNoFillTask(final InterstitialController outer) {
    this.outer = outer;
  }

  @Override
  public void run() {
    if (!outer.closed && outer.slotQueue.current == null) {
      EventStore.getInstance().markDismissed(outer.slotId);
      outer.close();
      outer.listener.onAdFailed(AdRequestListener.Reason.NO_FILL);
    }
  }

}
