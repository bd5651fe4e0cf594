/*
 * Starts the ad server stub and points the SDK's ext store at its URL, then launches
 * ExampleActivity. It pumps the main looper until both a banner text and an interstitial dialog
 * exist, or ten seconds pass. It then prints both texts and dismisses the dialog. After a short
 * wait for trailing background sends, it lists every message the stub recorded, grouped by path,
 * through describe. text searches a view tree depth first for the first TextView.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import adserver.AdServerStub;
import ads.sdk.proto.AdFormat;
import ads.sdk.proto.AdRequest;
import app.ads.proto.ConfigRequest;
import app.ads.proto.StatBatch;
import app.ads.proto.StatEvent;
import app.ads.proto.StatRecord;
import app.model.AppLog;
import ads.banner.RemoteConfig;
import app.core.ProtoMessage;
import app.core.SdkPrefs;
import app.res.context.AppContext;

/**
 * Runs ExampleActivity under Robolectric against the ad server stand-in on 127.0.0.1 and prints
 * what the banner shows, the interstitial's callbacks and what the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

	@Test
	public void run() throws Exception {
		AdServerStub server = AdServerStub.fromDataFile();
		String url = server.start();
		// The device's settings: the server's URL, and server ads in every own banner.
		AppContext.init(RuntimeEnvironment.getApplication());
		// The ext store is edited next, so this waits until SdkPrefs is READY; the loop has no
		// timeout, so it hangs if that state never comes.
		while (SdkPrefs.INSTANCE.state != SdkPrefs.State.READY) {
			Thread.sleep(10);
		}
		SdkPrefs.INSTANCE.getExtPrefs().edit().putString("api_url", url).putString("nbp", "1").apply();
		// RemoteConfig copies the ext store's strings only when it loads, so without this reload
		// getString would not see the URL and flag written just before.
		RemoteConfig.Holder.INSTANCE.load();

		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		long end = System.currentTimeMillis() + 10000;
		// The loop stops at the deadline or as soon as both the dialog and a banner text exist.
		// Idling runs the tasks posted to the main looper, and the sleep gives background threads
		// time to answer.
		while (System.currentTimeMillis() < end && (ShadowDialog.getLatestDialog() == null || text(activity.banner) == null)) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("banner shows: " + text(activity.banner));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null) {
			System.out.println("interstitial shows: " + text(dialog.findViewById(android.R.id.content)));
			dialog.dismiss();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Logs and stats sent in the background after the dismissal need this pause and a further
		// idle to reach the stub before its received map is read.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		for (Map.Entry<String, List<ProtoMessage>> e : server.received.entrySet()) {
			for (ProtoMessage m : e.getValue()) {
				System.out.println("server received at " + e.getKey() + ": " + describe(m));
			}
		}
		server.stop();
	}

	static String describe(ProtoMessage m) {
		if (m instanceof AppLog) {
			AppLog log = (AppLog) m;
			// A metric log prints its metric; any other log prints its kind and ad id.
			return "log " + (log.metric != null ? log.metric : log.kind + " of ad " + log.adId);
		}
		if (m instanceof ConfigRequest) {
			return "mediation config request, format " + AdFormat.forNumber(((ConfigRequest) m).request.format);
		}
		if (m instanceof AdRequest) {
			return "ad request, format " + AdFormat.forNumber(((AdRequest) m).format);
		}
		if (m instanceof StatBatch) {
			StringBuilder sb = new StringBuilder("mediation stats:");
			for (StatRecord r : ((StatBatch) m).records) {
				sb.append(" [").append(AdFormat.forNumber(r.getRequest().format));
				for (StatEvent e : r.events) {
					// eventCase holds bytes, printed as UTF-8 text next to the event's status.
					sb.append(' ').append(e.eventCase.toStringUtf8()).append('=').append(e.status);
				}
				sb.append(']');
			}
			return sb.toString();
		}
		// Any other message type prints only its class name.
		return m.getClass().getSimpleName();
	}

	/** The text of the first TextView in the view's tree, or null. */
	static String text(View view) {
		// A TextView returns its text even when empty, so an empty string still ends the search;
		// null comes only from a tree without a TextView.
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String t = text(((ViewGroup) view).getChildAt(i));
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
