package app.core;

import android.content.SharedPreferences;

/** A string value persisted in preferences and refreshed once it is older than
 * a day
 */
@SuppressWarnings("WeakerAccess")
public abstract class StringPref extends TimedValue {

	public final String defaultValue;
	public final String key;

	public StringPref(String defaultValue, String key) {
		
		// Refreshed once the stored timestamp is older than 86,400,000 ms, which is 24 hours.
		super(key, 24 * 3600 * 1000L);

		this.defaultValue = defaultValue;
		this.key = key;
	}

	@Override
	public final Object readValue(PrefsStore prefs) {

		// Returns the default until a value has been stored under the key.
		return prefs.getString(key, defaultValue);
	}

	@Override
	public final void writeValue(SharedPreferences.Editor editor, Object value) {

		editor.putString(key, (String) value);
	}
}
