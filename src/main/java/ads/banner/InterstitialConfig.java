package ads.banner;

import ads.sdk.AdBannerView;
import app.ads.AdConfig;
import app.core.ResultCallback;

/** The settings of a banner view, and the listener told whether an ad loaded. */
public final class InterstitialConfig {
	/**
	 * Both axes stay RESPONSIVE unless the app sets a size.
	 */
	public AdBannerView.BannerSize widthSize = AdBannerView.BannerSize.RESPONSIVE;
	public AdBannerView.BannerSize heightSize = AdBannerView.BannerSize.RESPONSIVE;
	public AdConfig settings;
	public String query;
	public boolean useMediation;
	public ResultCallback<Boolean> listener;

	/**
	 * Without a listener the result is dropped.
	 */
	public void notifyLoaded(boolean loaded) {
		if (listener != null) {
			listener.onResult(loaded);
		}
	}
}
