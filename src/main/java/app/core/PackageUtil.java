package app.core;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import base.shared.util.SdkUtil;

/**
 * Package-related utils.
 */
public final class PackageUtil {

  public static final List knownPrefixes =
      Collections.unmodifiableList(Arrays.asList(
          "com.example.studio.",
          "com.example.games.",
          "com.example.sdk.",
          "com.example_labs."));

  /**
   * Returns the versionCode of the package with the given name, or -1 if it can't be read.
   * For the market package the versionCode is negative unless one of its signatures matches
   * the expected one.
   */
  public static int getVersionCode(String packageName) {
    PackageInfo pi = null;
    try {
      int flags = 0;
      // Only the market package is checked for signatures; any other package returns its plain
      // versionCode.
      boolean isMarket = packageName.equals("com.android.vending");
      if (isMarket) {
        // From API 28 signing certificates replace the deprecated signature list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          flags = PackageManager.GET_SIGNING_CERTIFICATES;
        } else {
          flags = PackageManager.GET_SIGNATURES;
        }
      }
      pi = PackageUtils.getPackageManager().getPackageInfo(packageName, flags);
      if (isMarket) {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
          signatures = pi.signatures;
        } else if (pi.signingInfo.hasMultipleSigners()) {
          signatures = pi.signingInfo.getApkContentsSigners();
        } else {
          @SuppressWarnings("deprecation")
          Signature[] tmp = pi.signingInfo.getSigningCertificateHistory();
          signatures = tmp;
        }
        boolean isReleaseBuildMarket = false;
        for (Signature sig : signatures) {
          // Compared as an unpadded URL-safe Base64 string of the MD5 of each certificate.
          byte[] hash = SdkUtil.md5(sig.toByteArray());
          String hashString = Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING
              | Base64.NO_WRAP);
          if ("zen2II1nK1Sx2swLcCn16w".equals(hashString)) {
            isReleaseBuildMarket = true;
            break;
          }
        }
        int versionCode = pi.versionCode;
        if (!isReleaseBuildMarket) {
          // A negative value marks a market package whose signatures did not match; callers can
          // tell it apart from -1, which means unreadable.
          versionCode = -versionCode;
        }
        return versionCode;
      }
    } catch (Throwable t) {
      t.printStackTrace();
      pi = null;
    }
    // -1 when the lookup threw.
    return pi == null ? -1 : pi.versionCode;
  }
}
