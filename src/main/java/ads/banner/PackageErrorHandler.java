package ads.banner;

import app.core.PackageUtils;

/** Receives the package manager failures that PackageUtils reports. */
public interface PackageErrorHandler extends PackageUtils.ErrorCallback {

	/**
	 * The one method to implement; it receives the failure PackageUtils reports.
	 */
	void onError(Throwable t);
}
