/*
 * Loads a house interstitial by fetching a cached server response for the ad unit's id and keeping
 * the slot string selected from it. It then shows that string with a close button in a Dialog.
 * requestInterstitialAd must run first, since it stores the context and callback that
 * showInterstitial and the dialog listeners use.
 */
package app.mediation;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ads.banner.AdCache;
import ads.sdk.proto.AdFormat;
import app.ads.AdConfig;
import app.core.ResultCallback;

/** Mediates the SDK's own interstitial: a server ad from AdCache, shown in a plain Dialog. */
public final class HouseInterstitialAdapter implements InterstitialAdapter {
  public Context context;
  public Callback callback;
  public String ad;
  public Dialog dialog;

  @Override
  public void requestInterstitialAd(final Context context, final String adUnitId,
      final Callback callback) {
    this.context = context;
    this.callback = callback;
    // A non-numeric ad unit id gives a null config, and the fetch is then made with a null id.
    final AdConfig config = AdConfig.fromString(adUnitId);
    if (AdCache.instance == null) {
      AdCache.instance = new AdCache();
    }
    AdCache.instance.fetch(AdFormat.INTERSTITIAL, config == null ? null : config.appId, null,
        new ResultCallback<AdCache.CachedResponse>() {
          @Override
          public void onResult(final AdCache.CachedResponse response) {
            // A null response and a negative selected index are both reported as no fill.
            final int index = response == null ? -1 : response.selectIndex();
            if (index < 0) {
              callback.onFailed(ErrorMapping.NO_FILL);
            } else {
              ad = response.adResponse.getSlot(index);
              callback.onLoaded();
            }
          }
        });
  }

  @Override
  public boolean showInterstitial() {
    dialog = new Dialog(context);
    final LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    final TextView text = new TextView(context);
    text.setText(ad);
    layout.addView(text);
    final Button close = new Button(context);
    close.setText("Close");
    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        dialog.dismiss();
      }
    });
    layout.addView(close);
    dialog.setContentView(layout);
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(final DialogInterface d) {
        callback.onOpened();
      }
    });
    // Closing by the button or by back both pass through dismiss, so onClosed is reported from
    // this one listener.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(final DialogInterface d) {
        callback.onClosed();
      }
    });
    dialog.show();
    return true;
  }

  @Override
  public void onDestroy() {
    if (dialog != null && dialog.isShowing()) {
      // The listener is cleared first, so tearing the dialog down does not report onClosed to the
      // callback.
      dialog.setOnDismissListener(null);
      dialog.dismiss();
    }
  }
}
