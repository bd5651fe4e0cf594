/*
 * Answers whether an ad config is blocked, using a set parsed from the remote config string
 * "medadids" and reused until the remote config version changes.
 */
package app.mediation;

import app.ads.AdConfig;
import ads.banner.RemoteConfig;

import java.util.HashSet;
import java.util.Set;

/**
 * Block list with memoization
 */
public final class BlockList {
	public static final BlockList INSTANCE = new BlockList();

	public final Set blockedIds = new HashSet();

	public long lastVersion;

	public final synchronized boolean isBlocked(AdConfig config) {
		if (config == null)
			return false;

		long version = RemoteConfig.Holder.INSTANCE.version;
		if (lastVersion != version) {
			lastVersion = version;

			blockedIds.clear();

			// The value is space-separated; tokens that fromString turns into null are skipped,
			// and a missing value leaves the set empty.
			String blockList = RemoteConfig.getString("medadids", null);
			if (blockList != null)
				for (String idString: blockList.split(" ")) {
					AdConfig id = AdConfig.fromString(idString);
					if (id != null) {
						blockedIds.add(id);
					}
				}
		}

		return blockedIds.contains(config);
	}
}
