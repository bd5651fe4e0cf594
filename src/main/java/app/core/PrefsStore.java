/*
 * Keeps string and long preferences in two in-memory maps, one store per name shared through a
 * static cache, saved to filesDir/ab/<name>.dat. get() loads that file, or on first use imports an
 * existing SharedPreferences XML of the same name and schedules a save. Edits come through
 * PrefsEditor, which bumps writeCount and schedules FlushTask; flushTask then calls writeFile,
 * which compares writeCount with savedWriteCount and skips saves with nothing new. The file holds
 * key/value strings, a marker string, key/varint pairs and the marker again, and load() reads the
 * same layout back.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import app.res.context.AppContext;

/**
 * Preferences store that keeps the values in memory and writes them to a file if modified.
 * Only handles strings and longs. Existing {@link SharedPreferences} can be imported.
 */
public final class PrefsStore {
  /**
   * Every access in get() holds this map's lock, so each name maps to one store.
   */
  public static final HashMap instances = new HashMap();
  public final File file;

  /**
   * Both maps are guarded by this store's monitor: the synchronized getters, load(), importPrefs()
   * and the editor's blocks all lock it.
   */
  public final Map stringValues = new HashMap();
  public final Map longValues = new HashMap();

  /**
   * True from the moment a FlushTask is posted until it runs, so a burst of edits shares one
   * delayed save.
   */
  public final AtomicBoolean pending = new AtomicBoolean();
  public final AtomicInteger writeCount = new AtomicInteger(0);
  /**
   * Starts at -1 so a first writeFile saves even while writeCount is still 0.
   */
  public final AtomicInteger savedWriteCount = new AtomicInteger(-1);
  public Runnable flushTask = new Runnable() {
    @Override public void run() {
      try {
        writeFile(PrefsStore.this, file);
      } catch (Exception e) {
        AppContext.logError("Couldn't write to " + file, e);
      }
    }
  };

  public static void makeWritable(File file) {
    if (file.exists() && !file.canWrite()) {
      AppContext.logWarning("making file " + file + " writable.");
      file.setWritable(true);
    }
  }

  public static void writeBytes(File file, byte[] bytes) throws IOException {
    makeWritable(file);
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(file);
      out.write(bytes);
    } finally {
      IoUtils.closeQuietly(out);
    }
  }

  /**
   * Write all values to file. This will only write the file if there were changes, which is
   * checked by keeping a counter of saves and written files.
   */
  public static void writeFile(PrefsStore prefsStore, File file) throws IOException {
    // Locking savedWriteCount lets only one save run at a time, while edits, which lock the store
    // itself, go on.
    synchronized(prefsStore.savedWriteCount) {
      int currentWriteCount = prefsStore.writeCount.get();
      int savedCount = prefsStore.savedWriteCount.get();
      // For example writeCount 3 and savedWriteCount 3 means nothing changed since the last save;
      // after one more apply, 4 > 3 and the file is rewritten.
      if (currentWriteCount <= savedCount) {
        return;
      }
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream(32768);
      CodedOutputStream encoder = CodedOutputStream.newInstance(byteStream, 128);
      Map stringCopy;
      Map longCopy;
      // Snapshot under the store lock so encoding works on a fixed copy.
      synchronized (prefsStore) {
        stringCopy = new HashMap(prefsStore.stringValues);
        longCopy = new HashMap(prefsStore.longValues);
      }
      for (Map.Entry entry : (Set<Map.Entry>) stringCopy.entrySet()) {
        encoder.writeStringNoTag((String) entry.getKey());
        encoder.writeStringNoTag((String) entry.getValue());
      }
      encoder.writeStringNoTag("~~%%!!");
      for (Map.Entry entry : (Set<Map.Entry>) longCopy.entrySet()) {
        encoder.writeStringNoTag((String) entry.getKey());
        long value = (Long) entry.getValue();
        // Each long is written after its key as a varint of up to 10 bytes.
        encoder.writeUInt64NoTag(value);
      }
      encoder.writeStringNoTag("~~%%!!");
      encoder.flush();
      byteStream.close();
      byte[] bytes = byteStream.toByteArray();
      // Write to a temporary file and then rename it over the target.
      File tempFile = new File(file.getPath() + ".tmp");
      // If writing the temp file throws, the target file is left as it was.
      writeBytes(tempFile, bytes);
      makeWritable(file);
      if (!tempFile.renameTo(file)) {
        // Fallbacks after a failed rename: delete the target and retry the rename; if the temp
        // file is gone or the retry fails, write the bytes straight into the target.
        AppContext.logWarning("rename " + tempFile + " to " + file + " failed.");
        if (!file.delete()) {
          AppContext.logWarning("unable to delete file " + file);
        }
        boolean renamed = false;
        if (!tempFile.exists()) {
          AppContext.logWarning("temp file is gone after failed rename " + tempFile);
        } else if (tempFile.renameTo(file)) {
          renamed = true;
          AppContext.logWarning("rename succeeded after deleting target file");
        }
        if (!renamed) {
          AppContext.logWarning("writing file directly");
          writeBytes(file, bytes);
        }
      }
      // Records the count read at the start, not the current one: an edit made during encoding
      // keeps writeCount higher, so the next flush saves it.
      prefsStore.savedWriteCount.set(currentWriteCount);
    }
  }

  public final void load() {
    // Closed on every path, a parse failure included.
    try (InputStream in = new BufferedInputStream(new FileInputStream(file), 32768)) {
      CodedInputStream reader = CodedInputStream.newInstance(in);
      synchronized (this) {
        while (true) {
          String key = reader.readString();
          if ("~~%%!!".equals(key)) {
            break;
          }
          String value = reader.readString();
          stringValues.put(key, value);
        }
        while (true) {
          String key = reader.readString();
          if ("~~%%!!".equals(key)) {
            break;
          }
          // readUInt64 returns all 64 bits, so negative values written as 10-byte varints come
          // back unchanged.
          Long value = reader.readUInt64();
          longValues.put(key, value);
        }
      }
    } catch (Exception e) {
      AppContext.logError("Error reading from " + file, e);
      // A corrupt or truncated file is deleted; values read before the error stay in the maps and
      // the next save writes a fresh file.
      if (e instanceof InvalidProtocolBufferException) {
        try {
          file.delete();
        } catch (Exception ex) {
          // Do nothing.
        }
      }
    }
  }

  public final PrefsEditor edit() {
    return new PrefsEditor(this);
  }

  public PrefsStore(File file) {
    this.file = file;
  }

  public static PrefsStore get(String name, Context context) {
    synchronized(instances) {
      PrefsStore prefs = (PrefsStore) instances.get(name);
      if (prefs == null) {
        File prefsDir = new File(context.getFilesDir(), "ab");
        prefsDir.mkdirs();
        File file = new File(prefsDir, name + ".dat");
        prefs = new PrefsStore(file);
        if (file.exists()) {
          prefs.load();
        } else {
          SharedPreferences existing = null;
          // Find the file.
          File appDir = new File(context.getFilesDir().getParent(), "shared_prefs");
          File sourcePrefsFile = new File(appDir, name + ".xml");
          // getSharedPreferences is only called when the XML file exists, so a name with no old
          // preferences starts empty.
          if (sourcePrefsFile.exists()) {
            existing = context.getSharedPreferences(name, Context.MODE_PRIVATE);
          }
          if (existing != null) {
            prefs.importPrefs(existing);
          }
        }
        instances.put(name, prefs);
      }
      return prefs;
    }
  }

  public final synchronized int getInt(String key, int defValue) {
    Long val = (Long) longValues.get(key);
    // intValue keeps the low 32 bits: a stored 4294967297 returns 1.
    return val == null ? defValue : val.intValue();
  }

  public final synchronized long getLong(String key, long defValue) {
    Long val = (Long) longValues.get(key);
    return val == null ? defValue : val.longValue();
  }

  public final synchronized String getString(String key, String defValue) {
    String val = (String) stringValues.get(key);
    return val == null ? defValue : val;
  }

  public final synchronized boolean contains(String key) {
    return stringValues.containsKey(key) || longValues.containsKey(key);
  }

  public final synchronized void importPrefs(SharedPreferences sharedPreferences) {
      Map values = sharedPreferences.getAll();
      for (Map.Entry e : (Set<Map.Entry>) values.entrySet()) {
        Object value = e.getValue();
        if (value instanceof String) {
          stringValues.put((String) e.getKey(), (String) value);
        } else if (value instanceof Integer) {
          longValues.put((String) e.getKey(), (long) (Integer) value);
        } else if (value instanceof Long) {
          longValues.put((String) e.getKey(), (Long) value);
        } else if (value instanceof Boolean) {
          // Booleans become 1 or 0, matching putBoolean; Float and string-set values reach the
          // warning branch and are not imported.
          longValues.put((String) e.getKey(), (long) ((Boolean) value ? 1 : 0));
        } else {
          AppContext.logWarning("Unhandled value type:  " + e.getKey() + " " + value + " " + value.getClass());
        }
      }
      // Counted as one write even when nothing was imported, so the .dat file gets created and a
      // later process loads it instead of importing again.
      writeCount.incrementAndGet();
      if (pending.compareAndSet(false, true)) {
        UiThread.mainHandler.postDelayed(new FlushTask(this), 100);
      }
  }
}
