/*
 * Checks each tracked package, turns install and uninstall observations into queued events, and
 * picks when to run again. For each entry it measures the time since the stored click. State 0
 * becomes 1 once the package has a first-install time, which queues INSTALL. State 1 becomes 2
 * when the package is gone, which queues UNINSTALL. After 26 hours, FINAL_CHECK is queued and the
 * entry is dropped. The shortest next delay over all entries goes to SendEventsTask, which flushes
 * the queue and reschedules.
 */
package ads.banner;

import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.HashSet;
import java.util.Map;

import app.core.PackageUtils;
import app.core.UiThread;
import app.model.AppEvent;
import app.model.EventType;
import app.model.InstallState;

public final class InstallCheckTask implements Runnable {

	public final AppEventSender sender;
    public final Runnable callback;

    public InstallCheckTask(AppEventSender sender, Runnable callback) {
        this.sender = sender;
        this.callback = callback;
    }

    @Override
    public void run() {
        InstallTracker tracker = sender.tracker;
        long minDelay = Long.MAX_VALUE;
        long now = System.currentTimeMillis();
        // Loops over a HashSet copy of the entries because the body puts and removes entries in
        // the same map.
        for (Object item : new HashSet<>(tracker.trackingMap.entrySet())) {
            Map.Entry entry = (Map.Entry) item;
            String key = (String) entry.getKey();
            InstallState state = (InstallState) entry.getValue();
            long delta = now - state.timestamp;
            // If the clock moved back, the stored timestamp is reset to now and saved, so this
            // entry's delta starts again at 0 instead of going negative.
            if (delta < 0) {
                // Our clock has moved backward
                InstallState.Builder b = state.toBuilder();
                b.copyOnWrite();
                InstallState copy = (InstallState) b.instance;
                copy.bitField0 |= 2;
                copy.timestamp = now;
                state = (InstallState) b.build();
                tracker.trackingMap.put(key, state);
                delta = 0;
            }
            int installState = state.state;
            // One lookup per entry; getFirstInstallTime caches its result, so the calls below
            // query the package manager once.
            InstallTracker.PackageInstallLookup packageInstallLookup =
                    new InstallTracker.PackageInstallLookup(key);
            // First sight of the package after a click: the INSTALL event carries the click-time
            // params and the package's firstInstallTime under bit 0x100.
            if (installState == 0
                    && packageInstallLookup.getFirstInstallTime() != null) {
                AppEvent.Builder eventBuilder = AppEventSender.createEventBuilder(key,
                        EventType.INSTALL, state.param1,
                        InstallTracker.formatTimeParams(state.timestamp, delta));
                long installTime = packageInstallLookup.getFirstInstallTime();
                eventBuilder.copyOnWrite();
                AppEvent event = (AppEvent) eventBuilder.instance;
                event.bitField0 |= 0x100;
                event.installTime = installTime;
                AppEventSender.SenderHolder.INSTANCE.pendingEvents.add(eventBuilder.build());
                InstallState.Builder b = state.toBuilder();
                b.setState(1);
                state = (InstallState) b.build();
                tracker.trackingMap.put(key, state);
                // If AdConfig reads "as" as "1" from the click's second param, the app is
                // launched, but only when the install was seen within "asmd" seconds (default
                // 900). The launch waits until "asmind" seconds (default 60) after the click.
                // Example with defaults: delta 20000 posts the launch in 40000 ms; delta 70000
                // gives -10000, so the app launches at once.
                if (TextUtils.equals(
                        AdConfig.getValue(state.param2, "as"), "1")) {
                    long adShowMinDelay = RemoteConfig.getInt("asmd", 15 * 60) * 1000L;
                    long adShowInitialDelay = RemoteConfig.getInt("asmind", 60) * 1000L;
                    if (delta < adShowMinDelay) {
                        long adShowDelay = adShowInitialDelay - delta;
                        if (adShowDelay <= 0) {
                            PackageUtils.launchApp(key);
                        } else {
                            UiThread.mainHandler.postDelayed(new ScheduledCheckTask(key), adShowDelay);
                        }
                    }
                }
            } else if (installState == 1
                    && packageInstallLookup.getFirstInstallTime() == null) {
                // Was installed before, but is no longer present
                AppEventSender.getInstance().recordEvent(key,
                        EventType.UNINSTALL, state.param1,
                        InstallTracker.formatTimeParams(state.timestamp, delta), false);
                InstallState.Builder b = state.toBuilder();
                b.setState(2);
                state = (InstallState) b.build();
                tracker.trackingMap.put(key, state);
            }

            // The check interval grows with time since the click: 30 s under 5 min, 2 min under 15
            // min, 5 min under 1 h, 30 min under 26 h. Example: delta of 10 minutes gives 120000
            // ms.
            long delay;
            if (delta < 5 * DateUtils.MINUTE_IN_MILLIS) {
                delay = 30 * 1000L;
            } else if (delta < 15 * DateUtils.MINUTE_IN_MILLIS) {
                delay = 120 * 1000L;
            } else if (delta < DateUtils.HOUR_IN_MILLIS) {
                delay = 5 * 60 * 1000L;
            } else if (delta < 26 * DateUtils.HOUR_IN_MILLIS) {
                delay = 30 * 60 * 1000L;
            } else {
                // Final check
                AppEventSender.getInstance().recordEvent(key,
                        EventType.FINAL_CHECK, state.param1,
                        InstallTracker.formatTimeParams(state.timestamp, delta),
                        packageInstallLookup.getFirstInstallTime() != null);
                // After 26 hours the final check reports whether the package is present and drops
                // the entry. Long.MAX_VALUE keeps that entry out of minDelay.
                tracker.trackingMap.remove(key);
                delay = Long.MAX_VALUE;
            }
            // Keeps the soonest check needed by any entry.
            minDelay = Math.min(minDelay, delay);
        }

        // -1 means no entry needs another check, either because the map was empty or every entry
        // finished; SendEventsTask passes it on unless the flush failed.
        new SendEventsTask(sender, minDelay == Long.MAX_VALUE ? -1 : minDelay, this.callback).execute(new Void[0]);
    }
}
