package ads.banner;

import android.app.Activity;
import android.os.Bundle;

/**
 * Runs after an activity start and dispatches only when there is no saved state.
 */
public final class DeferredCallback implements Runnable {

	public final Bundle bundle;

	@Override
	public final void run() {
		// only a start without saved state is dispatched
		if (bundle == null)
			LifecycleMonitor.dispatch();
	}

	public DeferredCallback(LifecycleMonitor monitor, Activity activity, Bundle bundle) {
		this.bundle = bundle;
	}

}
