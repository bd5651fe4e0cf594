/*
 * Delayed no-fill report for a banner slot, acting only if the controller is alive and no banner
 * loaded during the wait.
 */
package app.mediation;

public final class BannerNoFillTask implements Runnable {
  public final BannerController controller;

  public BannerNoFillTask(final BannerController controller) {
    this.controller = controller;
  }

  @Override
  public void run() {
    if (!controller.destroyed && controller.currentBanner == null) {
      EventStore.getInstance().markDismissed(controller.slotId);
      controller.listener.onView(null);
    }
  }

}
