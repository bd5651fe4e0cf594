package ads.banner;

import app.core.BackgroundTask;
import app.model.AppLog;
import app.model.Metric;

/** Records metrics and ad events as logs sent in the background. */
public final class Analytics {

	public static final Analytics INSTANCE = new Analytics();

	public static Analytics getInstance() {
		return INSTANCE;
	}

	/**
	 * A metric log stamped with the current time; logEvent sends it.
	 */
	public static AppLog create(Metric metric) {
		AppLog log = new AppLog();
		log.logType = AppLog.TYPE_METRIC;
		log.metric = metric;
		log.timestamp = System.currentTimeMillis();
		return log;
	}

	/**
	 * Returns at once; LogEventTask handles the log on the background pool.
	 */
	public void logEvent(AppLog event) {
		BackgroundTask.THREAD_POOL_EXECUTOR.execute(new LogEventTask(event));
	}

	/** Records that the kind of thing happened to the ad, for example an impression. */
	public void track(String adId, String kind) {
		AppLog log = new AppLog();
		log.logType = AppLog.TYPE_AD;
		log.adId = adId;
		log.kind = kind;
		// Stamped when tracked, not when sent.
		log.timestamp = System.currentTimeMillis();
		logEvent(log);
	}
}
