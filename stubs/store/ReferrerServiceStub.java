// Stand-in for the app store's install referrer service, which is the device's and not rebuilt
// here. It answers, for the package that a request names, the referrer that the device holds.
package store;

import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.util.HashMap;
import java.util.Map;

public class ReferrerServiceStub extends IGetInstallReferrerService.Stub {
	final Map<String, Bundle> held = new HashMap<>();

	/** The device holds this referrer for the package, as after an install through a link. */
	public void hold(String packageName, String referrer, long clickSeconds, long installBeginSeconds) {
		Bundle details = new Bundle();
		details.putString("install_referrer", referrer);
		details.putLong("referrer_click_timestamp_seconds", clickSeconds);
		details.putLong("install_begin_timestamp_seconds", installBeginSeconds);
		held.put(packageName, details);
	}

	@Override
	public Bundle c(Bundle request) {
		Bundle details = held.get(request.getString("package_name"));
		return details == null ? new Bundle() : new Bundle(details);
	}
}
