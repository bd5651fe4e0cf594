/*
 * Builds a server ad: a centered black-on-light-grey text of the package name that, when clicked,
 * records a click and opens the package's store page. ResponseCallback turns a fetched
 * AdCache.CachedResponse into a loader. It asks the response for a slot index and passes the load
 * callback a ServerAdLoader for that slot, or null when there is no response or no slot.
 */
package ads.banner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;

import app.core.AutoSizeTextView;
import app.core.ResultCallback;
import app.res.context.AppContext;

/** A server ad: the picked app, opened in the store when clicked. */
public final class ServerAdLoader implements AdLoader {
	public final Context context;
	public final InterstitialConfig config;
	public final String packageName;

	public ServerAdLoader(Context context, InterstitialConfig config, String packageName) {
		this.context = context;
		this.config = config;
		this.packageName = packageName;
	}

	@Override
	public LoadedAd createAd(int width, int height) {
		AutoSizeTextView text = new AutoSizeTextView(context);
		text.setText(packageName);
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Color.BLACK);
		text.setBackgroundColor(Color.LTGRAY);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click is recorded before the store is opened, so it counts even when opening
				// fails.
				AppEventSender.getInstance().recordClick(packageName, "banner", null);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
				// Android requires FLAG_ACTIVITY_NEW_TASK when the activity is started from a
				// context that is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(intent);
				} catch (Exception e) {
					AppContext.logError("Could not open the store", e);
				}
			}
		});
		// The ad is tracked under its package name.
		return new LoadedAd(text, packageName);
	}

	/** Hands the loader of the ad picked from a fetched response on, or null when none is left. */
	public static final class ResponseCallback implements ResultCallback<AdCache.CachedResponse> {
		public final ResultCallback loadCallback;
		public final Context context;
		public final InterstitialConfig config;

		public ResponseCallback(ResultCallback loadCallback, Context context, InterstitialConfig config) {
			this.loadCallback = loadCallback;
			this.context = context;
			this.config = config;
		}

		@Override
		public void onResult(AdCache.CachedResponse response) {
			// A null response or a negative index, e.g. -1 from selectIndex, makes the callback
			// receive null.
			int index = response == null ? -1 : response.selectIndex();
			loadCallback.onResult(index < 0 ? null
					: new ServerAdLoader(context, config, response.adResponse.getSlot(index)));
		}
	}
}
