package app.ads;

/** What the app hears of its interstitial. */
public interface AdRequestListener {

	/**
	 * NO_FILL is the only reason reported.
	 */
	enum Reason {
		NO_FILL
	}

	void onAdLoaded();

	void onAdFailed(Reason reason);

	/** No network is configured for the ad id. */
	void onMediationUnavailable();

	void onAdClosed();
}
