/*
 * Fires after the show timeout. If the slot is still OPENING, so onOpened never arrived, it logs
 * and records a timeout for that network.
 */
package app.mediation;

import android.util.Log;

public final class InterstitialShowTimeoutTask implements Runnable {
  public final InterstitialSlot interstitial;

  public InterstitialShowTimeoutTask(final InterstitialSlot interstitial) {
    this.interstitial = interstitial;
  }

  @Override
  public void run() {
    if (interstitial.state != InterstitialSlot.SlotState.OPENING) {
      return;
    }
    Log.println(Log.DEBUG, "AppBrain", "Timeout showing mediated interstitial from "
        + interstitial.config.getNetwork());
    final InterstitialCallback callback = (InterstitialCallback) interstitial.listener;
    // Only records the timeout; the slot stays OPENING, so a later onOpened or onClosed is still
    // handled.
    EventStore.getInstance().markTimedOut(callback.outer.slotId,
        callback.config.mediationId);
  }
}
