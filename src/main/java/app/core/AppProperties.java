/*
 * Gathers device and app facts once, in the constructor, from the shared AppContext: package name,
 * manifest metadata and target SDK, UI language, Android ID, installer, carrier countries and
 * operator, version code, total memory and required GL ES version. Each probe catches its own
 * failure and falls back to an empty string, 0, -1 or null, so a missing service does not stop
 * construction. The install time is the one value backed by preferences: it is wrapped in a lazy
 * provider and started in the background through SdkPrefs. get() hands out the shared instance and
 * throws while that field is still null.
 */
package app.core;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import java.util.List;

import app.res.context.AppContext;

/**
 * Common app properties.
 */
public final class AppProperties {

  /**
   * The shared instance.
   */
  public static volatile AppProperties instance;

  /**
   * Stays -1 unless initManifestData reads the application info successfully.
   */
  public int targetSdkVersion = -1;

  /**
   * Returns the instance. Throws an exception if init() wasn't called yet.
   */
  public static AppProperties get() {
    if (instance == null) throw new IllegalStateException("AppProperties.get() called before "
        + "init()");
    return instance;
  }

  /** Carrier information. */
  public static final class CarrierInfo {
    /** The country of the mobile network the phone is currently using. */
    public final String networkCountry;

    /** The country of the SIM card. */
    public final String simCountry;

    /** The operator of the SIM card. */
    public final String simOperator;

    public CarrierInfo(String networkCountry, String simCountry, String simOperator) {
      this.networkCountry = networkCountry;
      this.simCountry = simCountry;
      this.simOperator = simOperator;
    }
  }

  public volatile String packageName;
  public final Bundle metaData;
  public final String language;
  public final String androidId;
  public final String installer;

  public final LazyValue installedSince;
  public final CarrierInfo carrier;
  public final int versionCode;
  public final int memoryMb;
  public final int glEsVersion;

  public AppProperties() {
    Context context = AppContext.getContext();
    packageName = context.getPackageName();
    // Must run right after packageName is set, because it needs the package name and
    // initAppIdAndFlavor on the next line reads metaData.
    metaData = initManifestData();
    initAppIdAndFlavor();
    language = context.getResources().getConfiguration().locale.getLanguage();
    androidId = getAndroidId();
    installer = getInstaller();
    carrier = getCarrierInfo();
    versionCode = PackageUtil.getVersionCode(packageName);
    memoryMb = getMemoryMb();
    glEsVersion = getGlEsVersion();
    // Computed lazily because it reads and may write preferences through SdkPrefs, which the
    // constructor should not block on.
    installedSince = new LazyValue(new Provider() {
      @Override public final Object get() {
        int installedSince = 0;
        PrefsStore prefs = SdkPrefs.INSTANCE.getIntPrefs();
        try {
          // Stored with putInt but read with getLong; the store keeps every integer as a long, so
          // the same value comes back. A read failure leaves 0, which counts as not yet stamped.
          installedSince = (int) prefs.getLong("installed-since", 0L);
        } catch (Exception e) {
        }
        if (installedSince == 0) {
          // Seconds since the epoch, truncated to int: for example 5,432,100 ms becomes 5,432.
          installedSince = (int) (System.currentTimeMillis() / 1000L);
          PrefsEditor editor = new PrefsEditor(SdkPrefs.INSTANCE.getIntPrefs());
          editor.putInt("installed-since", installedSince);
          SdkPrefs.applyEditor(editor);
        }
        return installedSince;
      }
    });
    // Calls the provider from a background task so the preference read, and the write on first
    // run, do not wait for a caller of installedSince.
    SdkPrefs.INSTANCE.runInBackground(new Runnable() {
      @Override public void run() {
        installedSince.get();
      }
    });
  }

  private Bundle initManifestData() {
    try {
      ApplicationInfo ai = PackageUtils.getPackageManager().getApplicationInfo(packageName,
          PackageManager.GET_META_DATA);
      targetSdkVersion = ai.targetSdkVersion;
      return ai.metaData;
    } catch (Exception e) {
      // On failure metaData is null and targetSdkVersion keeps -1.
      AppContext.logError("initManifestData", e);
    }
    return null;
  }

  private final void initAppIdAndFlavor() {
    String appId = "";
    for (String prefix : (List<String>) PackageUtil.knownPrefixes) {
      if (packageName.startsWith(prefix)) {
        appId = packageName.substring(prefix.length());
        break;
      }
    }
    if (metaData != null) {
      metaData.getString("flavor");
    }
  }

  private String getAndroidId() {
    String androidId = Secure.getString(AppContext.getContext().getContentResolver(), Secure.ANDROID_ID);
    if (androidId == null) androidId = "";
    return androidId;
  }

  private String getInstaller() {
    String installer = "";
    try {
      installer = PackageUtils.getPackageManager().getInstallerPackageName(packageName);
      // A null installer is stored as an empty string, as is the result of any exception.
      if (installer == null) installer = "";
    } catch (Exception e) {
    }
    return installer;
  }

  private int getMemoryMb() {
    int memoryMb = 0;
    ActivityManager mgr =
        (ActivityManager) AppContext.getContext().getSystemService(
            Context.ACTIVITY_SERVICE);
    try {
      if (mgr != null) {
        MemoryInfo info = new MemoryInfo();
        mgr.getMemoryInfo(info);
        // totalMem is in bytes; two divisions by 1024 give whole megabytes, e.g. 3,221,225,472
        // bytes gives 3072. A missing service or any Throwable leaves 0.
        memoryMb = (int) (info.totalMem / 1024 / 1024);
      }
    } catch (Throwable t) {
      // Do nothing.
    }
    return memoryMb;
  }

  @SuppressWarnings("deprecation")
  private int getGlEsVersion() {
    int glVersion = 0;
    ActivityManager mgr =
        (ActivityManager) AppContext.getContext().getSystemService(
            Context.ACTIVITY_SERVICE);
    if (mgr != null) {
      // reqGlEsVersion holds the major version in the high 16 bits and the minor in the low 16, so
      // 0x30002 means 3.2; 0 when the service is missing.
      glVersion = mgr.getDeviceConfigurationInfo().reqGlEsVersion;
    }
    return glVersion;
  }

  private CarrierInfo getCarrierInfo() {
    String simCountry = "";
    String networkCountry = "";
    String operator = "";
    try {
      TelephonyManager tm = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
      networkCountry = tm.getNetworkCountryIso();
      // The inner try keeps the network country when the SIM queries throw; the outer one covers a
      // missing service, which yields three empty strings.
      try {
        simCountry = tm.getSimCountryIso();
        operator = tm.getSimOperator();
      } catch (Exception e) {
      }
      if (simCountry == null) simCountry = "";
      if (networkCountry == null) networkCountry = "";
      if (operator == null) operator = "";
    } catch (Exception e) {
    }
    return new CarrierInfo(networkCountry, simCountry, operator);
  }
}
