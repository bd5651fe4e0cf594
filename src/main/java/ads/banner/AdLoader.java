package ads.banner;

import android.view.View;

/** Creates the view of an ad for a size. */
public interface AdLoader {

	/** An ad's view, the id it is tracked under, and its resume and pause. */
	class LoadedAd {
		public final View view;
		public final String adId;

		public LoadedAd(View view, String adId) {
			this.view = view;
			this.adId = adId;
		}

		/**
		 * These do nothing here; an ad that needs resume or pause overrides them.
		 */
		public void resume() {
		}

		public void pause() {
		}
	}

	/**
	 * The loaders shown ignore the width and height.
	 */
	LoadedAd createAd(int width, int height);
}
