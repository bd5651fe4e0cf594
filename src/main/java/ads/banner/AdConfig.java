package ads.banner;

/** Reads the parameters of an ad. */
public final class AdConfig {

	/** The value of the key in parameters written as "a=1&b=2", or null. */
	public static String getValue(String params, String key) {
		if (params == null) {
			return null;
		}
		// Pairs without '=' are skipped and the first match wins: "a=1&a=2" gives "1".
		for (String pair : params.split("&")) {
			int eq = pair.indexOf('=');
			if (eq >= 0 && pair.substring(0, eq).equals(key)) {
				return pair.substring(eq + 1);
			}
		}
		return null;
	}
}
