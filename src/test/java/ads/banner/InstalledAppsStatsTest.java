package ads.banner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import app.core.SdkPrefs;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testutil.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class InstalledAppsStatsTest {
	static final long DAY = 24 * 3600 * 1000L;

	/**
	 * Registers a package with its first install time, application flags and installer; null means
	 * no installer.
	 */
	static void install(String pkg, long firstInstall, int flags, String installer) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.firstInstallTime = firstInstall;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.flags = flags;
		shadowOf(pm).installPackage(info);
		pm.setInstallerPackageName(pkg, installer);
	}

	@Test
	public void startCountsTrustedInstallsAndStoresThem() {
		long now = System.currentTimeMillis();
		// Only the store and feedback installers count: 5 packages, leaving out sideloaded and
		// noinstaller.
		install("com.example.week", now - 2 * DAY, 0, "com.android.vending");
		install("com.google.android.feedback", now - 3 * DAY, 0, "com.android.vending");
		install("com.example.month", now - 20 * DAY, 0, "com.google.android.feedback");
		install("com.example.system", now - 100 * DAY, ApplicationInfo.FLAG_SYSTEM, "com.android.vending");
		install("com.example.unset", 1000L, 0, "com.android.vending");
		install("com.example.sideloaded", now - 200 * DAY, 0, "com.example.other");
		install("com.example.noinstaller", now - 1 * DAY, 0, null);

		TestSdk.start();
		// Waits until the stored result exists, so the new instance below can read it back.
		TestSdk.waitFor(() -> SdkPrefs.INSTANCE.getIntPrefs().contains("pref_vector_timestamp"));
		InstalledAppsStats.InstalledAppsResult result = (InstalledAppsStats.InstalledAppsResult) InstalledAppsStats.INSTANCE.get();
		InstalledAppsStats.InstalledAppsResult read = (InstalledAppsStats.InstalledAppsResult) new InstalledAppsStats().get();
		for (InstalledAppsStats.InstalledAppsResult r : new InstalledAppsStats.InstalledAppsResult[] {result, read}) {
			assertEquals(5, r.count);
			// Installed within 7 days: week and feedback; within 30 days: those two plus month.
			assertEquals(2, r.count7);
			assertEquals(3, r.count30);
			// The oldest time is month's: neither the system app nor the 1000 ms install time
			// counts toward it.
			assertEquals(now - 20 * DAY, r.oldestInstallTime);
			assertArrayEquals(new int[] {1}, r.extras);
		}
	}
}
