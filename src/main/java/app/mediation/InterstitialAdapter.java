package app.mediation;

import android.content.Context;

/** A network's interstitial, as mediation drives it. */
public interface InterstitialAdapter {

	/** Reports the outcome of a load and the opening and closing of the ad. */
	interface Callback {
		void onLoaded();

		void onFailed(ErrorMapping error);

		void onOpened();

		void onClosed();
	}

	/**
	 * Starts loading the ad for the unit; the result reaches the callback as onLoaded or onFailed.
	 */
	void requestInterstitialAd(Context context, String adUnitId, Callback callback);

	/** Shows the loaded ad; false when it could not be shown. */
	boolean showInterstitial();

	void onDestroy();
}
