/*
 * Wraps PackageManager queries for the app context: an installed-package list cached for a minute,
 * single package lookups, the Play Store activity that handles market links, and launching another
 * app. Package manager errors are caught, printed or passed to errorCallback when one is set, and
 * turned into empty, null or no-op results. The installed list and its timestamp are static state
 * guarded by the class lock, while the market lookup caches through an AtomicReference.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;

import ads.banner.PackageErrorHandler;

import app.res.context.AppContext;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Cross-platform information on installed apps, package manager.
 */
public final class PackageUtils {

    public static List<PackageInfo> getInstalledPackages() {
        // Sampled before taking the lock, so the stored time can be slightly earlier than the
        // query itself.
        long now = SystemClock.elapsedRealtime();
        synchronized (PackageUtils.class) {
            // Refetched when absent or older than 60000 ms; on failure the previous list, possibly
            // stale, stays in place.
            if (installedPackages == null || installedTime < now - 60 * 1000) {
                try {
                    List<PackageInfo> packages = AppContext.getContext().getPackageManager()
                        .getInstalledPackages(0);
                    installedPackages = packages;
                    installedTime = now;
                } catch (Throwable t) {
                    t.printStackTrace();
                    // errorCallback must be a PackageErrorHandler, or this cast throws out of the
                    // catch.
                    if (errorCallback != null) {
                        ((PackageErrorHandler) errorCallback).onError(t);
                    }
                }
            }
        }
        List<PackageInfo> result = installedPackages;
        // Callers get an empty list rather than null when no fetch has succeeded yet.
        return result == null
            ? Collections.<PackageInfo>emptyList() : result;
    }

    /**
     * Returns null both for a missing package, silently, and for any other failure, which is
     * reported.
     */
    public static PackageInfo getPackageInfo(String name) {
        try {
            return AppContext.getContext().getPackageManager()
                .getPackageInfo(name, 0);
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Throwable t) {
            // Read once into a local so a concurrent change cannot swap it between the check and
            // the call.
            ErrorCallback callback = errorCallback;
            if (callback != null) {
                ((PackageErrorHandler) callback).onError(t);
            }
        }
        return null;
    }

    public static List<PackageInfo> getCachedInstalledPackages() {
        long now = SystemClock.elapsedRealtime();
        synchronized (PackageUtils.class) {
            // Accepts a list up to ten minutes old but never refreshes it, returning null
            // otherwise.
            if (installedPackages == null || installedTime < now - 10 * 60 * 1000) {
                return null;
            }
            return installedPackages;
        }
    }

    public static PackageManager getPackageManager() {
        return AppContext.getContext().getPackageManager();
    }

    /**
     * @param maxAgeMillis
     *            The maximum age of a cached value that will be accepted
     * @return the name of the Play Store activity handling market links, or
     *         null
     */
    public static String getPlayStoreName(long maxAgeMillis) {
         CachedValue c = cachedMarket.get();
         // A maxAgeMillis of 0 or less forces a fresh query; with 5000, a value stamped at elapsed
         // time 100000 is reused until 105000.
         if (c != null && maxAgeMillis > 0 && c.timestamp > SystemClock.elapsedRealtime() - maxAgeMillis) {
             return c.value;
         }
         c = new CachedValue();
         // Stamped before the query, and a null result is cached as well.
         c.timestamp = SystemClock.elapsedRealtime();

        String marketName = null;
        // The link serves only as a probe; what matters is which activities resolve it.
        Uri uri = Uri.parse("market://details?id=com.google.android.gm");
        Intent mIntent = new Intent(Intent.ACTION_VIEW);
        mIntent.setData(uri);
        List<ResolveInfo> apps = AppContext.getContext().getPackageManager()
            .queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : apps) {
            String pack = resolveInfo.activityInfo == null ? null
                : resolveInfo.activityInfo.packageName;
            // Only the Play Store package's resolver counts; its activity class name becomes the
            // result.
            if ("com.android.vending".equals(pack)) {
                marketName = resolveInfo.activityInfo.name;
                break;
            }
        }
        c.value = marketName;
        // Concurrent callers may each query and store; the last set wins.
        cachedMarket.set(c);
        return c.value;
    }

    /**
     * Opens an app by package name.
     */
    public static void launchApp(String packageName) {
        Context context = AppContext.context;
        Intent mIntent = null;
        try {
            mIntent = AppContext.getContext().getPackageManager()
                    .getLaunchIntentForPackage(packageName);
        } catch (Exception e) {
        }
        // A package without a launch intent, or any failure looking it up or starting it, makes
        // this a silent no-op.
        if (mIntent != null) {
            try {
                // Needed to start an activity from a context that may not be an Activity.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mIntent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Empty type; stored handlers are cast to PackageErrorHandler when an error is reported.
     */
    public interface ErrorCallback {
    }

    /**
     * Null means errors are only printed or dropped.
     */
    public static ErrorCallback errorCallback;

    /**
     * A null value means no Play Store handler was found at timestamp, in elapsedRealtime
     * milliseconds.
     */
    public static final class CachedValue {
        public String value;
        public long timestamp;
    }

    /**
     * Replaced as a whole on each fresh query, never mutated in place.
     */
    public static AtomicReference<CachedValue> cachedMarket = new AtomicReference<CachedValue>();

    // Refreshed by getInstalledPackages when older than a minute.
    public static List<PackageInfo> installedPackages;
    /**
     * elapsedRealtime of the last successful installed-package fetch.
     */
    public static long installedTime;
}
