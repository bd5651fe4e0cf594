package app.mediation;

import app.core.ResultCallback;
import app.ads.model.MediatedAdList;

public final class InterstitialLoadListener implements ResultCallback {
  public final InterstitialController outer;

  public InterstitialLoadListener(final InterstitialController outer) {
    this.outer = outer;
  }

  @Override
  public void onLoaded(final Object result) {
    final MediatedAdList mediatedAds = (MediatedAdList) result;
    // The fetch is asynchronous; a controller closed meanwhile must ignore the result.
    if (outer.closed) {
      return;
    }
    // An empty or missing list means mediation is unavailable, which is reported differently from
    // a no fill.
    if (mediatedAds == null || mediatedAds.size() == 0) {
      outer.close();
      outer.listener.onMediationUnavailable();
      return;
    }
    EventStore.getInstance().markReady(outer.slotId, mediatedAds.requestId);
    outer.requestQueue.load(mediatedAds);
    InterstitialController.loadNext(outer);
  }
}
