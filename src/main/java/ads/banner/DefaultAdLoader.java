/*
 * Builds the fallback banner: a centered white AutoSizeTextView on dark grey, returned under the
 * fixed ad id "default" for every size asked for.
 */
package ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;

import app.core.AutoSizeTextView;

/** The banner shown when no server ad was fetched: one line of text. */
public final class DefaultAdLoader implements AdLoader {
	public final Context context;
	public final InterstitialConfig config;

	public DefaultAdLoader(Context context, InterstitialConfig config) {
		this.context = context;
		this.config = config;
	}

	@Override
	public LoadedAd createAd(int width, int height) {
		AutoSizeTextView text = new AutoSizeTextView(context);
		text.setText("Your app could be advertised here");
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Color.WHITE);
		text.setBackgroundColor(Color.DKGRAY);
		return new LoadedAd(text, "default");
	}
}
