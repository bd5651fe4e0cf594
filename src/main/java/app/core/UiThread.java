package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import app.res.context.AppContext;

/**
 * Static utility functions for ui-thread handling.
 */
public final class UiThread {

  public static final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Check that we are on the main (UI) thread.
   */
  public static void assertUiThread() {
    // Reports the problem through a logged warning rather than throwing, so execution continues off the UI
    // thread.
    if (!isOnUiThread()) AppContext.logWarning("Not on UI thread when expected to!");
  }

  /**
   * Try to find an Activity from a Context by unwrapping ContextWrappers. Returns null if
   * none is found.
   */
  public static Activity findActivity(Context context) {
    // Walks the wrapper chain until it finds an Activity or reaches a context that is neither an
    // Activity nor a wrapper.
    while (true) {
      if (context instanceof Activity) {
        return (Activity) context;
      } else if (context instanceof ContextWrapper) {
        context = ((ContextWrapper) context).getBaseContext();
      } else {
        return null;
      }
    }
  }

  /**
   * Find the FrameLayout that represents the content for the container activity.
   */
  public static FrameLayout findContentFrame(Activity activity) {
    View o = activity.findViewById(android.R.id.content);
    // Null when the content view is missing or is not a FrameLayout.
    if (o instanceof FrameLayout) {
      return (FrameLayout) o;
    }
    return null;
  }

  /**
   * Returns true if is on the main (UI) thread, false otherwise.
   */
  public static boolean isOnUiThread() {
    return Looper.getMainLooper() == Looper.myLooper();
  }

  /**
   * Runs the given action on the UI thread. If called from the ui thread,
   * will run the action directly.
   * @return true if the action was run directly, false if it was posted to
   *   be run on the ui thread.
   */
  public static boolean runOnUiThread(Runnable action) {
    if (isOnUiThread()) {
      // Runs at once, so the caller sees its effects before this returns; posted actions run later
      // in queue order.
      action.run();
      return true;
    }
    mainHandler.post(action);
    return false;
  }

  /**
   * Checks whether the given activity has been destroyed or is about to be
   * destroyed. This returns true if:
   * - running on api level >= 17 and activity.isDestroyed() returns true.
   * - isChangingConfigurations returns true.
   * - isFinishing returns true.
   */
  public static boolean isActivityDead(Activity activity) {
    // isDestroyed only exists from API 17; older devices rely on the two checks below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      if (activity.isDestroyed()) {
        return true;
      }
    }
    // An activity being recreated for a configuration change counts as dead, because this instance
    // will be replaced.
    if (activity.isChangingConfigurations()) {
      return true;
    }
    return activity.isFinishing();
  }

  /**
   * The low four bits of screenLayout hold the size class.
   */
  public static boolean isTablet(Context context) {
    // Consider a layout to be a tablet if it's either large or xlarge.
    int screenLayout = Configuration.SCREENLAYOUT_SIZE_MASK
        & context.getResources().getConfiguration().screenLayout;
    return screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE
        || screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE;
  }
}
