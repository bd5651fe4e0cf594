/*
 * Builds a vertical layout with a text filling the free space above an ad banner, then asks for an
 * interstitial with the same ad config and shows it once it loads. AppContext.init runs before
 * either ad object is created. The activity is its own interstitial listener, and every callback
 * except onAdLoaded only prints.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import ads.sdk.AdBannerView;
import app.ads.AdConfig;
import app.ads.AdRequestListener;
import app.mediation.InterstitialController;
import app.res.context.AppContext;

/** An app's activity: a banner at the bottom of its layout and an interstitial shown once loaded. */
public class ExampleActivity extends Activity implements AdRequestListener {
	public AdBannerView banner;
	public InterstitialController interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.init(this);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView content = new TextView(this);
		content.setText("Hello");
		// A height of 0 with weight 1 gives the text all the height the banner does not take,
		// which keeps the banner at the bottom.
		layout.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		banner = new AdBannerView(this);
		banner.config.settings = AdConfig.fromString("1001");
		// AdBannerView picks its container from useMediation only once, on first use, so this is
		// set before the view is added to the layout.
		banner.config.useMediation = true;
		layout.addView(banner);
		setContentView(layout);

		interstitial = InterstitialController.create(this, AdConfig.fromString("1001"), this);
	}

	@Override
	public void onAdLoaded() {
		System.out.println("interstitial: onAdLoaded");
		interstitial.show();
	}

	@Override
	public void onAdFailed(Reason reason) {
		System.out.println("interstitial: onAdFailed " + reason);
	}

	@Override
	public void onMediationUnavailable() {
		System.out.println("interstitial: onMediationUnavailable");
	}

	@Override
	public void onAdClosed() {
		System.out.println("interstitial: onAdClosed");
	}
}
