/*
 * Runnable that, when run, launches the given package through PackageUtils.
 */
package ads.banner;

import app.core.PackageUtils;

public final class ScheduledCheckTask implements Runnable {

	public final String packageName;

    public ScheduledCheckTask(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public void run() {
        PackageUtils.launchApp(packageName);
    }
}
