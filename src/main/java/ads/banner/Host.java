package ads.banner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** The view a banner container shows its ad in. */
public interface Host {
	/**
	 * These have the names and meanings of View's methods, and AdBannerHost forwards them to its
	 * view.
	 */
	boolean isInEditMode();

	Context getContext();

	boolean isShown();

	int getWidth();

	int getHeight();

	/** Empties the view, then adds the given one unless it is null. */
	void addView(View view, ViewGroup.LayoutParams params);
}
