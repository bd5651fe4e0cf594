package app.ads;

/** An ad id, and the formats it may serve. */
public final class AdConfig {
	public final int appId;
	/** The string form of the id. */
	public final String key;
	public final boolean bannerEnabled;
	public final boolean interstitialEnabled;

	public AdConfig(int appId, boolean bannerEnabled, boolean interstitialEnabled) {
		this.appId = appId;
		this.key = Integer.toString(appId);
		this.bannerEnabled = bannerEnabled;
		this.interstitialEnabled = interstitialEnabled;
	}

	/** The id written as a number, serving both formats; null when it is not a number. */
	public static AdConfig fromString(String s) {
		try {
			// Whitespace around the number is trimmed; a null string lands in the
			// NullPointerException catch and gives null.
			return new AdConfig(Integer.parseInt(s.trim()), true, true);
		} catch (NumberFormatException | NullPointerException e) {
			return null;
		}
	}

	@Override
	public boolean equals(Object o) {
		// Only appId counts, so configs differing only in their format flags are equal and share a
		// hash.
		return o instanceof AdConfig && ((AdConfig) o).appId == appId;
	}

	@Override
	public int hashCode() {
		return appId;
	}
}
