/*
 * Fires after a slot's load timeout. If the slot is still LOADING, it marks it LOADING_TIMEOUT and
 * reports TIMEOUT, which makes the controller try the next network.
 */
package app.mediation;

import android.util.Log;

public final class InterstitialLoadTimeoutTask implements Runnable {
  public final InterstitialSlot interstitial;

  public InterstitialLoadTimeoutTask(final InterstitialSlot interstitial) {
    this.interstitial = interstitial;
  }

  @Override
  public void run() {
    if (interstitial.state != InterstitialSlot.SlotState.LOADING) {
      return;
    }
    // The slot is not destroyed, so a late onLoaded is still accepted.
    interstitial.state = InterstitialSlot.SlotState.LOADING_TIMEOUT;
    Log.println(Log.DEBUG, "AppBrain", "Timeout loading mediated interstitial from "
        + interstitial.config.getNetwork());
    ((InterstitialCallback) interstitial.listener).onFailed(ErrorMapping.TIMEOUT);
  }
}
