package ads.sdk.core;

import android.os.SystemClock;

import app.ads.backend.ApiClient;
import app.core.HttpFetcher;

/** Measures how long the ad server takes to answer. */
public final class NetworkProbe {
	/**
	 * Created on first getInstance; the method is synchronized so two threads cannot each create
	 * one.
	 */
	public static NetworkProbe instance;

	public static synchronized NetworkProbe getInstance() {
		if (instance == null) {
			instance = new NetworkProbe();
		}
		return instance;
	}

	/** The milliseconds a GET of the server's base URL took, 0 when it failed. */
	public int pingMs() {
		// Elapsed realtime is monotonic and keeps counting in deep sleep, so clock changes cannot
		// skew the duration.
		long start = SystemClock.elapsedRealtime();
		try {
			HttpFetcher.getInstance().fetch(ApiClient.getInstance().urlConfig.toString(), null, false);
		} catch (Exception e) {
			return 0;
		}
		// The int cast holds for durations under about 24.8 days (2^31 ms).
		return (int) (SystemClock.elapsedRealtime() - start);
	}
}
