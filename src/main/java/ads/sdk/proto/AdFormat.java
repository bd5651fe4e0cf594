package ads.sdk.proto;

/** The ad formats, with their wire numbers. */
public enum AdFormat {
	BANNER(1), INTERSTITIAL(2);

	public final int number;

	AdFormat(int number) {
		this.number = number;
	}

	/** The format of the number, or null for an unknown one. */
	public static AdFormat forNumber(int number) {
		for (AdFormat format : values()) {
			if (format.number == number) {
				return format;
			}
		}
		// Callers must handle null for a number this client does not know.
		return null;
	}
}
