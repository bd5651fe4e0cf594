/*
 * Holds the per-package install state map, plus helpers that format time parameters and read a
 * package's first-install time; entries are keyed by package name.
 */
package ads.banner;

import android.content.pm.PackageInfo;

import java.util.Map;

import app.core.PackageUtils;
import app.model.InstallState;

public class InstallTracker {

    /**
     * Raw map from package name to InstallState, built as a TrackingMap with the InstallState
     * parser.
     */
    public final Map trackingMap =
            new TrackingMap("InstallTrackingMap", InstallState.DEFAULT_INSTANCE.getParserForType());

    /**
     * Integer division turns milliseconds into whole seconds: (1090500, 90999) gives
     * "time=1090&delta=90".
     */
    public static String formatTimeParams(long timeMs, long deltaMs) {
        return "time=" + (timeMs / 1000) + "&delta=" + (deltaMs / 1000);
    }

    /**
     * This object looks up the date of the package's install time and caches it so it is not looked
     * up multiple times.
     */
    public static final class PackageInstallLookup {

        public final String packageName;
        public Long cachedInstallTime;
        public boolean installTimeLookedUp = false;

        public PackageInstallLookup(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Looks up once per object. A null result for an absent package is cached too, which is
         * why a separate flag is used instead of testing cachedInstallTime.
         */
        public final Long getFirstInstallTime() {
            if (!installTimeLookedUp) {
                PackageInfo packageInfo = PackageUtils.getPackageInfo(packageName);
                cachedInstallTime = packageInfo == null ? null : Long.valueOf(packageInfo.firstInstallTime);
                installTimeLookedUp = true;
            }
            return cachedInstallTime;
        }
    }
}
