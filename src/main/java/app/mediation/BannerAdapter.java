package app.mediation;

import android.content.Context;
import android.view.View;

/** A network's banner, as mediation drives it. */
public interface BannerAdapter {

	/** Reports the outcome of a load. */
	interface Callback {
		void onAdLoaded(View view);

		/**
		 * Called instead of onAdLoaded when the load fails.
		 */
		void onFailed(ErrorMapping error);
	}

	/** Starts loading a banner; false when the request could not be made. */
	boolean loadBanner(Context context, String adUnitId, Callback callback);

	/**
	 * Passed on from the host's lifecycle.
	 */
	void onResume();

	void onPause();

	void onDestroy();
}
