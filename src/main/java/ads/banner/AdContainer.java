package ads.banner;

/** Loads and shows the ads of a banner view. */
public interface AdContainer {
	/**
	 * AdBannerView's onMeasure only forwards here, so the container must measure the view.
	 */
	void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

	/** The view was shown or attached. */
	void refresh();

	void onResume();

	void onPause();

	void loadAd();
}
