/*
 * Flushes the pending event queue in the background, then schedules the next install check and
 * runs the caller's callback.
 */
package ads.banner;

import app.core.BackgroundTask;

public final class SendEventsTask extends BackgroundTask<Boolean> {

	public final AppEventSender sender;
	public final long delay;
	public final Runnable callback;
	
    public SendEventsTask(AppEventSender sender, long delay, Runnable callback) {
        this.sender = sender;
        this.delay = delay;
        this.callback = callback;
    }

	@Override
	public final Boolean doInBackground()
    {
        return sender.flushPendingEvents();
    }

    @Override
    public final void onPostExecute(Boolean eventsSent) {
        long delayToUse = delay;
        // A failed flush caps the wait at 450000 ms (7.5 minutes), so -1 or 1800000 becomes 450000
        // while 30000 stays as it is.
        if (!eventsSent && (delayToUse < 0 || delayToUse > 450000L)) {
            // Event failed to send - queue it to try again in a while
            delayToUse = 450000L;
        }
        InstallCheckScheduler.schedule(delayToUse);

        callback.run();
    }
}
