/*
 * Holds a snapshot of the ext store's string values, taken at construction and on each load, and
 * serves typed reads of it through static getters on the Holder instance. load fills a fresh map
 * and swaps it in whole, so a reader sees either the old or the new snapshot, never one half
 * filled. Each typed getter returns the default when the key is missing or its value does not
 * parse.
 */
package ads.banner;

import java.util.HashMap;
import java.util.Map;

import app.core.PrefsStore;
import app.core.SdkPrefs;

/** The server's settings, as strings kept in the ext store. */
public final class RemoteConfig {

	/**
	 * The instance is created on first access of Holder.INSTANCE, under the JVM's
	 * class-initialization guarantee.
	 */
	public static final class Holder {
		public static final RemoteConfig INSTANCE = new RemoteConfig();
	}

	/** Counts the loads, so users can tell when the values changed. */
	public volatile long version;
	public volatile Map<String, String> values = new HashMap<String, String>();

	public RemoteConfig() {
		load();
	}

	/** Reads the values from the ext store. */
	public synchronized void load() {
		PrefsStore prefs = SdkPrefs.INSTANCE.getExtPrefs();
		Map<String, String> loaded = new HashMap<String, String>();
		if (prefs != null) {
			synchronized (prefs) {
				// Copies under the store's own monitor, so the copy is taken as one step on that
				// lock.
				loaded.putAll(prefs.stringValues);
			}
		}
		values = loaded;
		version++;
	}

	public static String getString(String key, String defaultValue) {
		String value = Holder.INSTANCE.values.get(key);
		return value == null ? defaultValue : value;
	}

	public static int getInt(String key, int defaultValue) {
		try {
			// A missing key gives parseInt(null), which throws NumberFormatException, so it also
			// falls back to the default.
			return Integer.parseInt(getString(key, null));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static long getLong(String key, long defaultValue) {
		try {
			return Long.parseLong(getString(key, null));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static double getDouble(String key, double defaultValue) {
		try {
			return Double.parseDouble(getString(key, null));
		} catch (NumberFormatException | NullPointerException e) {
			return defaultValue;
		}
	}
}
