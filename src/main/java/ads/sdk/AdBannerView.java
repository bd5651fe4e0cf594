/*
 * A FrameLayout that hands measuring, refreshing, pausing and resuming to an AdContainer chosen
 * lazily from config: ViewBannerController when useMediation is set, BannerController otherwise.
 * Attaching registers its lifecycle callbacks for the host activity, so that activity's pause and
 * resume reach the container, and then calls refresh. Detaching or the activity's destroy
 * unregisters them. Visibility changes also refresh. showOwnBanner swaps in a BannerController.
 */
package ads.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import ads.banner.ActivityLifecycleHelper;
import ads.banner.AdContainer;
import ads.banner.BannerController;
import ads.banner.InterstitialConfig;
import ads.banner.ViewBannerController;
import app.core.UiThread;

/** The banner view an app puts in its layout. */
public class AdBannerView extends FrameLayout {

	public enum BannerSize {
		RESPONSIVE, STANDARD, LARGE, MATCH_PARENT
	}

	public final InterstitialConfig config = new InterstitialConfig();
	public final AdBannerHost host = new AdBannerHost(this);
	public AdContainer container;
	/** While set, a mediated banner waits for loadAd. */
	public boolean pendingLoad;

	public final ActivityLifecycleHelper.ActivityLifecycleCallbacks lifecycle =
			new ActivityLifecycleHelper.ActivityLifecycleCallbacks() {
				@Override
				public void onActivityDestroyed() {
					// Unregistering from inside the callback works because the forwarder iterates
					// a copy of the registered callbacks.
					ActivityLifecycleHelper.unregister(this);
				}

				@Override
				public void onActivityPaused() {
					getContainer().onPause();
				}

				@Override
				public void onActivityResumed() {
					getContainer().onResume();
				}
			};

	public AdBannerView(Context context) {
		super(context);
	}

	public AdBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Runs FrameLayout's own measure of the view. */
	public static void measure(AdBannerView view, int widthMeasureSpec, int heightMeasureSpec) {
		// onMeasure here hands off to the container, so calling it would loop back; this lets a
		// container run FrameLayout's own measure instead.
		view.measureFrame(widthMeasureSpec, heightMeasureSpec);
	}

	private void measureFrame(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/** The container, chosen by the config when first needed. */
	public AdContainer getContainer() {
		if (container == null) {
			// The host is passed both as the view's Host and as the BannerHost that can switch it
			// to the own banner.
			container = config.useMediation ? new ViewBannerController(host, config, host)
					: new BannerController(host, config);
		}
		return container;
	}

	public void loadAd() {
		// Cleared before loading, so a mediated banner no longer waits once load has been asked
		// for.
		pendingLoad = false;
		getContainer().loadAd();
	}

	/** Replaces the mediated banner with the SDK's own. */
	public void showOwnBanner() {
		// Assigned directly, not through getContainer, so it replaces whatever container exists,
		// mediated or not.
		container = new BannerController(host, config);
		requestLayout();
		container.refresh();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super.onMeasure is not called, so the container must set the measured size, for instance
		// through measure; otherwise the framework's measure throws.
		getContainer().onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// With no activity found, e.g. a non-activity context, no lifecycle callbacks are
		// registered, but refresh still runs.
		Activity activity = UiThread.findActivity(getContext());
		if (activity != null) {
			ActivityLifecycleHelper.register(activity, lifecycle);
		}
		getContainer().refresh();
	}

	@Override
	protected void onDetachedFromWindow() {
		ActivityLifecycleHelper.unregister(lifecycle);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Called from the FrameLayout constructor too, before the config is set.
		if (config != null) {
			getContainer().refresh();
		}
	}
}
