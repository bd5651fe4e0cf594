package ads.banner;

import java.util.HashSet;
import java.util.Set;

import base.shared.util.SdkUtil;

/** The hashes of the known package names: the trusted installers. */
public final class KnownPackages {
	public static final Set<Integer> ids = new HashSet<Integer>();

	static {
		for (String name : InstalledAppsStats.InstalledAppsScanner.trustedInstallers) {
			// The cast to int must match how lookups turn their hash into a key.
			ids.add((int) SdkUtil.packageHash(name));
		}
	}
}
