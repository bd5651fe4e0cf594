/*
 * Adapts AdBannerView to both Host and ViewBannerController.BannerHost by forwarding each call to
 * the view, so containers reach the view only through these methods. addView replaces the view's
 * children, and showOwnBanner hands the switch back to the view.
 */
package ads.sdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ads.banner.Host;
import ads.banner.ViewBannerController;

/** The banner view, as its containers see it. */
public final class AdBannerHost implements Host, ViewBannerController.BannerHost {
	public final AdBannerView view;

	public AdBannerHost(AdBannerView view) {
		this.view = view;
	}

	@Override
	public boolean isInEditMode() {
		return view.isInEditMode();
	}

	@Override
	public Context getContext() {
		return view.getContext();
	}

	@Override
	public boolean isShown() {
		return view.isShown();
	}

	@Override
	public int getWidth() {
		return view.getWidth();
	}

	@Override
	public int getHeight() {
		return view.getHeight();
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		// Clearing first keeps at most one ad view in the banner; a null child just leaves it
		// empty.
		view.removeAllViews();
		if (child != null) {
			view.addView(child, params);
		}
	}

	@Override
	public void showOwnBanner() {
		view.showOwnBanner();
	}
}
