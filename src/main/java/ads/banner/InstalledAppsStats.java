/*
 * Builds a summary of installed packages. It counts packages whose installer is in a fixed set,
 * how many of those were installed within 7 and 30 days, and how many match a known id list. It
 * also tracks the earliest install time of such a non-system app. The constructor hands TimedValue
 * the key pref_vector and one hour in milliseconds. readValue and writeValue map the summary to
 * preference keys, and fetchValue scans on a pool thread with InstalledAppsScanner. The earlier
 * value seeds the scan and is returned unchanged when the scan fails three times.
 */
package ads.banner;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.core.BackgroundTask;
import app.core.PackageUtils;
import app.core.TimedValue;
import app.core.PrefsStore;
import app.core.ResultCallback;
import app.res.context.AppContext;
import base.shared.util.SdkUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class InstalledAppsStats extends TimedValue {
  public static final InstalledAppsStats INSTANCE = new InstalledAppsStats();

  public InstalledAppsStats() {
    super("pref_vector", 60 * 60 * 1000L);
  }

  @Override
  public Object readValue(PrefsStore prefs) {
    // -1 marks a count that was never written, and 0 an unknown oldest install time.
    long oldestInstallTime = prefs.getLong("pref_ola", 0L);
    int count = prefs.getInt("pref_ac", -1);
    int count7 = prefs.getInt("pref_ac7", -1);
    int count30 = prefs.getInt("pref_ac30", -1);
    int feedTarget = prefs.getInt("pref_f", -1);
    // An absent or negative pref_f gives an empty array, matching writeValue, which stores pref_f
    // only when extras has an entry.
    int[] feeds = new int[feedTarget >= 0 ? 1 : 0];
    if (feeds.length > 0) {
      feeds[0] = feedTarget;
    }
    return new InstalledAppsResult(oldestInstallTime, count, count7, count30, feeds);
  }

  @Override
  public void fetchValue(final ResultCallback callback) {
    // Read before the pool runs; its oldestInstallTime seeds the scanner, and it is dereferenced
    // without a null check.
    final InstalledAppsResult prevResult = (InstalledAppsResult) get();

    BackgroundTask.THREAD_POOL_EXECUTOR.execute(
        new Runnable() {
          @Override
          public void run() {
            List<PackageInfo> installed = PackageUtils.getInstalledPackages();

            InstalledAppsResult result = prevResult;
            InstalledAppsScanner scanner = new InstalledAppsScanner(prevResult.oldestInstallTime);
            // Failing packages are skipped and counted across the whole scan.
            int errorDetections = 0;
            PackageManager pm = PackageUtils.getPackageManager();
            boolean aborted = false;
            for (PackageInfo pi : installed) {
              try {
                String installer = pm.getInstallerPackageName(pi.packageName);
                scanner.accept(pi, installer);
              } catch (Throwable e) {
                errorDetections++;
                // Give up on the third failure and keep the previous result
                if (errorDetections == 3) {
                  AppContext.logError("vectorfeed", e);
                  aborted = true;
                  break;
                }
              }
            }

            // An aborted scan keeps prevResult rather than partial counts.
            if (!aborted) {
              result =
                  new InstalledAppsResult(
                      scanner.oldestInstall,
                      scanner.trustedCount,
                      scanner.last7DaysCount,
                      scanner.last30DaysCount,
                      scanner.knownPackageCounts);
            }

            // The callback runs on the pool thread, not the caller's.
            callback.onResult(result);
          }
        });
  }

  @Override
  public void writeValue(SharedPreferences.Editor editor, Object value) {
    InstalledAppsResult prefsValue = (InstalledAppsResult) value;
    editor.putLong("pref_ola", prefsValue.oldestInstallTime);
    editor.putInt("pref_ac", prefsValue.count);
    editor.putInt("pref_ac7", prefsValue.count7);
    editor.putInt("pref_ac30", prefsValue.count30);
    // Only the first element of extras is persisted.
    if (prefsValue.extras.length > 0) {
      editor.putInt("pref_f", prefsValue.extras[0]);
    }
  }

  public static final class InstalledAppsResult {
    public final long oldestInstallTime;
    public final int count;
    public final int count7;
    public final int count30;
    public final int[] extras;

    public InstalledAppsResult(
        long oldestInstallTime, int count, int count7, int count30, int[] extras) {
      this.oldestInstallTime = oldestInstallTime;
      this.count = count;
      this.count7 = count7;
      this.count30 = count30;
      this.extras = extras;
    }
  }

  public static final class InstalledAppsScanner {
    public static final Set<String> trustedInstallers =
        new HashSet<String>(
            Arrays.asList(
                new String[] {
                  "com.android.vending",
                  "com.google.android.feedback"
                }));

    public final List<PackageInfo> extraPackages = new ArrayList<PackageInfo>();
    /**
     * Both windows are fixed when the scanner is built, so one scan uses one set of cutoffs.
     */
    public final long last30DaysMs = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
    public final long last7DaysMs = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000;

    public int trustedCount;
    public int last7DaysCount;
    public int last30DaysCount;
    public long oldestInstall;
    public int[] knownPackageCounts = new int[1];

    public InstalledAppsScanner(long prevOldestInstall) {
      oldestInstall = prevOldestInstall;
    }

    /**
     * Counts a package only when its installer is in the set; a null installer never matches.
     */
    public void accept(PackageInfo info, String installer) {
      if (trustedInstallers.contains(installer)) {
        trustedCount++;
        long installTime = info.firstInstallTime;
        extraPackages.add(info);
        if (installTime > last30DaysMs) {
          last30DaysCount++;
        }
        if (installTime > last7DaysMs) {
          last7DaysCount++;
        }
        long minInstallTime = 1199145600000L; // 2008
        if (installTime > minInstallTime) {
          // The oldest time moves earlier only for times after the cutoff. A stored value at or
          // below the cutoff, such as the 0 default, is replaced by the first qualifying time.
          if (installTime < oldestInstall || oldestInstall <= minInstallTime) {
            // Only non-system apps count for the oldest install
            if (info.applicationInfo != null
                && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
              oldestInstall = installTime;
            }
          }
        }
        // The package hash is cut to int before looking it up in KnownPackages.ids.
        int feedId = (int) SdkUtil.packageHash(info.packageName);
        if (KnownPackages.ids.contains(feedId)) {
          knownPackageCounts[0]++;
        }
      }
    }
  }
}
