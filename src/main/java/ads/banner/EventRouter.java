package ads.banner;

import android.app.Activity;
import android.util.Base64;

import ads.banner.model.AdEvent;
import app.ads.AdConfig;
import app.ads.AdRequestListener;
import app.core.ProtoMessage;
import app.core.UiThread;
import app.mediation.InterstitialController;
import app.res.context.AppContext;

/**
 * Shows the ads configured for app events: the AdEvent messages of the remote setting "adevents",
 * base64 and space separated.
 */
public final class EventRouter {
	public static final EventRouter INSTANCE = new EventRouter();

	/** Tells whether a configured event applies. */
	public interface Filter {
		boolean matches(AdEvent event);
	}

	public static EventRouter instance() {
		return INSTANCE;
	}

	/** Shows the interstitial of each configured event of the trigger that the filter matches. */
	public void dispatch(Activity activity, AdEvent.Trigger trigger, Filter filter) {
		// With no setting there is nothing to dispatch. The setting is read on each dispatch, so a
		// reload takes effect on the next call.
		String events = RemoteConfig.getString("adevents", null);
		if (events == null) {
			return;
		}
		ProtoMessage.Parser parser = new AdEvent().getParserForType();
		// A part that fails to decode or parse is logged and skipped, and the other parts still
		// run.
		for (String encoded : events.split(" ")) {
			AdEvent event;
			try {
				event = (AdEvent) parser.parseFrom(Base64.decode(encoded, Base64.DEFAULT));
			} catch (Exception e) {
				AppContext.logError("bad ad event", e);
				continue;
			}
			AdConfig config = AdConfig.fromString(event.adId);
			// Events of another trigger, events whose ad id gives a null config, and events the
			// filter rejects are skipped.
			if (event.trigger == trigger && config != null && filter.matches(event)) {
				ShowWhenLoaded listener = new ShowWhenLoaded();
				listener.controller = InterstitialController.create(activity, config, listener);
			}
		}
	}

	/** Shows the interstitial as soon as it is loaded, once create has returned it. */
	public static final class ShowWhenLoaded implements AdRequestListener, Runnable {
		public InterstitialController controller;

		@Override
		public void onAdLoaded() {
			// Posted rather than shown here, so run happens on the main thread after create has
			// set controller, even if the load is reported inside create.
			UiThread.mainHandler.post(this);
		}

		@Override
		public void run() {
			controller.show();
		}

		@Override
		public void onAdFailed(Reason reason) {
		}

		@Override
		public void onMediationUnavailable() {
		}

		@Override
		public void onAdClosed() {
		}
	}
}
