/*
 * Logs an AppLog entry through Logger, then sends its serialized bytes under the entry's log type.
 */
package ads.banner;

import app.model.AppLog;
import common.log.Logger;

public final class LogEventTask implements Runnable {

	public final AppLog event;

    public LogEventTask(AppLog event) {
        this.event = event;
    }

    @Override
    public void run() {
        Logger.logEvent(this.event, true);
        Logger.sendLog(null, event.logType, event.toByteArray());
    }
}
