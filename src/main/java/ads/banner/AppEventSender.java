/*
 * Queues install-tracking events, uploads them, and records ad clicks so that later install checks
 * can link an install to its click. recordEvent builds an AppEvent through createEventBuilder and
 * adds it to the synchronized pendingEvents list. flushPendingEvents sends a snapshot of that list
 * one event at a time and removes each event the backend answers. recordClick also stores an
 * InstallState in the tracker's map, keyed by package name with state 0 and the click time, then
 * asks InstallCheckScheduler for an immediate check.
 */
package ads.banner;

import android.os.SystemClock;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import app.model.AppEvent;
import app.model.EventType;
import app.model.InstallState;
import app.model.Response;
import app.ads.backend.ApiClient;
import app.res.context.AppContext;

public class AppEventSender {

	/**
	 * Per-package click and install state, shared with InstallCheckTask, which reads and advances
	 * the entries recordClick creates.
	 */
	public final InstallTracker tracker = new InstallTracker();
	/**
	 * Wrapped with Collections.synchronizedList so that threads recording events and the flushing
	 * task can add and remove at the same time.
	 */
	public final List pendingEvents = 
		Collections.synchronizedList(new SendAppEvents("SendAppEvents",
        AppEvent.DEFAULT_INSTANCE.getParserForType()));

	public static AppEventSender getInstance() {
		return SenderHolder.INSTANCE;
	}
	
	/**
	 * The holder's INSTANCE is created only when the holder class is first used, so getInstance is
	 * lazy and JVM class initialization makes it thread-safe.
	 */
	public static final class SenderHolder {
        public static final AppEventSender INSTANCE = new AppEventSender();
	}
	
	public synchronized boolean flushPendingEvents() {
		// Loops over an array copy, so removals inside the loop don't disturb the iteration, and
		// events added meanwhile wait for the next flush.
		for (AppEvent event : (AppEvent[]) pendingEvents.toArray(new AppEvent[0])) {
			Response response;
			try {
				response = (Response) ApiClient.getInstance().
					send(event, "ev", Response.DEFAULT_INSTANCE.getParserForType());
			} catch (Exception e) {
				// Any send failure ends the flush at once and returns false, leaving this event
				// and all later ones queued.
				return false;
			}
			// A null response keeps the event queued but lets the loop go on, so the method can
			// still return true and the event is retried on a later flush.
			if (response == null)
				AppContext.logWarning(
					"Empty response saving SendAppEvent");
			else
				pendingEvents.remove(event);
		}

		return true;
	}
	
	public static AppEvent.Builder createEventBuilder(String packageName, 
	EventType eventType, String param1, String param2) {
		// copyOnWrite comes before every write so the builder edits its own instance rather than
		// the shared default.
		AppEvent.Builder eventBuilder = AppEvent.DEFAULT_INSTANCE.toBuilder();
		eventBuilder.copyOnWrite();
		AppEvent.setKey((AppEvent) eventBuilder.instance, packageName);
		eventBuilder.copyOnWrite();
		AppEvent.setType((AppEvent) eventBuilder.instance, eventType);
		eventBuilder.copyOnWrite();
		AppEvent realtimeEvent = (AppEvent) eventBuilder.instance;
		// Each presence bit is set together with its field, here 0x10 for elapsedRealtime and 8
		// below for timestamp.
		realtimeEvent.bitField0 |= 0x10;
		realtimeEvent.elapsedRealtime = SystemClock.elapsedRealtime();
		eventBuilder.copyOnWrite();
		AppEvent clockEvent = (AppEvent) eventBuilder.instance;
		clockEvent.bitField0 |= 8;
		clockEvent.timestamp = System.currentTimeMillis();
		eventBuilder.copyOnWrite();
		AppEvent.setParam1((AppEvent) eventBuilder.instance, param1);
		eventBuilder.copyOnWrite();
        AppEvent.setParam2((AppEvent) eventBuilder.instance, param2);
		return eventBuilder;
	}	
	
	public final void recordEvent(String packageName, EventType eventType, String param1, String param2, boolean installed) {
		AppEvent.Builder eventBuilder = createEventBuilder(packageName, eventType, param1, param2);
		// Only a FINAL_CHECK for an installed package gets installed = true with bit 0x80; every
		// other event leaves it unset.
		if (eventType == EventType.FINAL_CHECK && installed) {
			eventBuilder.copyOnWrite();
			AppEvent event = (AppEvent) eventBuilder.instance;
			event.bitField0 |= 0x80;
			event.installed = true;
		}
		pendingEvents.add(eventBuilder.build());
	}
	
	public final void recordClick(String key, String eventId, String eventParam2) {
		InstallState state = (InstallState) tracker.trackingMap.get(key);
		if (state != null) {
			int currentState = state.state;
			// State 1 (install seen) or 2 (uninstall seen) means the package is already being
			// followed, so no click is recorded and only an immediate check is scheduled.
			if (currentState == 1 || currentState == 2) {
				InstallCheckScheduler.schedule(0L);
				return;
			}
		}
		// An earlier unresolved click (state 0) is reported as CANCELED_CLICK before the new click
		// replaces it. A future stored time clamps delta to 0 and uses the current time; otherwise
		// the stored time is used. Example: stored 1000000, now 1090000 gives delta 90000 and
		// "time=1000&delta=90".
		if (state != null && state.state == 0) {
			long clickTime = System.currentTimeMillis();
			long deltaMs = clickTime - state.timestamp;
			if (deltaMs < 0) {
				deltaMs = 0;
			} else {
				clickTime = state.timestamp;
			}
			AppEventSender.getInstance().recordEvent(key, EventType.CANCELED_CLICK, state.param1, InstallTracker.formatTimeParams(clickTime, deltaMs), false);
		}
		// The new click is logged, then a fresh state-0 entry overwrites any old one, so the check
		// intervals restart from this click.
		AppEventSender.getInstance().recordEvent(key, EventType.CLICK, eventId, eventParam2, false);
		Map map = tracker.trackingMap;
		InstallState.Builder builder = InstallState.DEFAULT_INSTANCE.toBuilder();
		long clickTime = System.currentTimeMillis();
		builder.copyOnWrite();
		InstallState newState = (InstallState) builder.instance;
		newState.bitField0 |= 2;
		newState.timestamp = clickTime;
		builder.setState(0);
		builder.copyOnWrite();
		InstallState.setParam1((InstallState) builder.instance, eventId);
		builder.copyOnWrite();
        InstallState.setParam2((InstallState) builder.instance, eventParam2);
        map.put(key, builder.build());
        // A delay of 0 asks for a check right away.
        InstallCheckScheduler.schedule(0L);
	}
}
