package common.log;

import android.util.Log;

import app.ads.backend.ApiClient;
import app.core.ResultCallback;
import app.model.AppLog;
import app.res.context.AppContext;

/** Writes log entries locally and sends them to the server. */
public final class Logger {

	public static void logEvent(AppLog event, boolean sent) {
		Log.d(AppContext.TAG, "log type " + event.logType + (sent ? " (sent)" : "") + ": metric="
				+ event.metric + " ad=" + event.adId + " kind=" + event.kind);
	}

	/** Posts the data to the server's "log" path; the callback, if any, hears whether it went. */
	public static void sendLog(ResultCallback<Boolean> callback, int logType, byte[] data) {
		// Stays false when send throws, so the callback hears of the failure.
		boolean sent = false;
		try {
			// Any exception counts as a failure and is only logged; none reaches the caller.
			ApiClient.getInstance().send(data, "log");
			sent = true;
		} catch (Exception e) {
			AppContext.logWarning("Could not send log of type " + logType + ": " + e);
		}
		if (callback != null) {
			callback.onResult(sent);
		}
	}
}
