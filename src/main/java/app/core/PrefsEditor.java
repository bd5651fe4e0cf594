/*
 * Writes every edit straight into the PrefsStore maps under the store's lock, so readers see
 * changes before apply(). apply() counts a write and schedules at most one FlushTask per pending
 * period, 100 ms later on the main thread, which passes the file write to the background pool.
 */
package app.core;

import android.content.SharedPreferences.Editor;

import java.util.Set;

/**
 * Routes edits to the in-memory store. Writes are queued in the background after
 * a short delay.
 */
public final class PrefsEditor implements Editor {
  public final PrefsStore store;

  public PrefsEditor(PrefsStore store) {
    this.store = store;
  }

  @Override public final Editor putString(String key, String value) {
    synchronized (store) {
      store.stringValues.put(key, value);
      return this;
    }
  }

  @Override public final void apply() {
    store.writeCount.incrementAndGet();

    // Only the caller that flips pending from false to true posts; later applies in that window
    // just raise writeCount and share the same flush.
    if (store.pending.compareAndSet(false, true)) {
      UiThread.mainHandler.postDelayed(new FlushTask(store), 100);
    }
  }

  @Override public final boolean commit() {
    // Does not wait for the file write; true only means the edit is in memory.
    apply();
    return true;
  }

  @Override public final Editor clear() {
    synchronized (store) {
      store.stringValues.clear();
      store.longValues.clear();
      return this;
    }
  }

  @Override public final Editor putBoolean(String key, boolean value) {
    synchronized (store) {
      store.longValues.put(key, value ? 1L : 0L);
      return this;
    }
  }

  @Override public final Editor putFloat(String key, float value) {
    synchronized (store) {
      // Keeps the raw float bits: 1.0f is stored as 1065353216.
      store.longValues.put(key, (long) Float.floatToIntBits(value));
      return this;
    }
  }

  @Override public final Editor putInt(String key, int value) {
    synchronized (store) {
      store.longValues.put(key, (long) value);
      return this;
    }
  }

  @Override public final Editor putLong(String key, long value) {
    synchronized (store) {
      store.longValues.put(key, value);
      return this;
    }
  }

  @Override public final Editor putStringSet(String key, Set<String> values) {
    throw new UnsupportedOperationException();
  }
  
  @Override public final Editor remove(String key) {
    synchronized (store) {
      store.stringValues.remove(key);
      store.longValues.remove(key);
      return this;
    }
  }
}
