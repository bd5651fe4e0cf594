/*
 * Keeps a value in the internal preferences, with a save time under key plus _timestamp, and loads
 * it lazily on first get. refresh queues refreshIfExpired on the post-init queue, or runs it on
 * the UI thread if the queue refuses it. That check starts a subclass fetch when the save time is
 * stale. The fetch callback stores the result and a new time.
 */
package app.core;

import android.content.SharedPreferences;

/** Base class for refreshable values persisted in preferences */
@SuppressWarnings("WeakerAccess")
public abstract class TimedValue implements RefreshableValue {

    public final String timestampKey;
	public final long maxAgeMillis;
    
    public Object value;
    public boolean loaded;
    public boolean refreshing;
    
    public abstract Object readValue(PrefsStore prefs);
    public abstract void writeValue(SharedPreferences.Editor editor, Object value);
    public abstract void fetchValue(ResultCallback callback);
    
    public final void loadValue() {
        
        // The flag limits the preference read to one; the synchronized callers keep reads from
        // overlapping.
        if (!loaded) {
            
            loaded = true;
            value = readValue(SdkPrefs.INSTANCE.getIntPrefs());
        }
    }
    
    @Override
    public final synchronized Object get() {

        loadValue();
        return value;
    }

    public final synchronized void store(Object result) {

        PrefsEditor editor = new PrefsEditor(SdkPrefs.INSTANCE.getIntPrefs());
        
        value = result;

        writeValue(editor, value);
        editor.putLong(timestampKey, System.currentTimeMillis());
        SdkPrefs.applyEditor(editor);
        
        // Clearing the flag lets a later stale check start another fetch.
        refreshing = false;
    }
    
    public final synchronized void refreshIfExpired() {
        
        loadValue();

        // While a fetch is outstanding, no second one starts.
        if (!refreshing) {
            
            long then = SdkPrefs.INSTANCE.getIntPrefs().getLong(timestampKey, 0L);
            long now = System.currentTimeMillis();
            long expiration = now - maxAgeMillis;
            // With a one-day limit, a time saved 25 hours ago is before now minus a day and
            // refreshes. A missing time reads as 0 and a time later than now, as after a clock
            // change, also refreshes.
            boolean refresh = then > now || then < expiration;

            if (refresh) {

                refreshing = true;

                ResultCallback callback = new ResultCallback() {
                    
                    @Override
                    public void onResult(Object result) {
                        
                        store(result);
                    }
                };
                
                fetchValue(callback);
            }
        }
    }
    
    @Override
    public final void refresh() {
        
        final Runnable task = new Runnable() {
            
            @Override
            public void run() {
                
                refreshIfExpired();
            }
        };

        SdkPrefs prefs = SdkPrefs.INSTANCE;
		prefs.checkInitialized();
        if (!prefs.postInitQueue.enqueue(task))
            UiThread.runOnUiThread(task);
    }

    /** Creates a timed value with the given age limit in milliseconds */
    public TimedValue(String key, long ageMillis) {

    	timestampKey = key + "_timestamp";
		this.maxAgeMillis = ageMillis;
	}
}
