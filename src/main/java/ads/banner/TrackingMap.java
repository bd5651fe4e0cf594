/*
 * Keeps a HashMap of string keys to messages in a file, stored like SendAppEvents: the file holds
 * alternating key and message entries. The constructor reads them, and put or remove rewrites the
 * whole file. Reading and writing go through SendAppEvents' static entry helpers.
 */
package ads.banner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.ProtoMessage;
import app.res.context.AppContext;

/** A map of keys to messages kept in a file of the app's files, rewritten on each change. */
public final class TrackingMap extends HashMap<String, ProtoMessage> {
	public final File file;

	public TrackingMap(String name, ProtoMessage.Parser parser) {
		file = new File(AppContext.getContext().getFilesDir(), name);
		List<byte[]> entries = SendAppEvents.readEntries(file);
		try {
			// Keys and messages alternate.
			for (int i = 0; i + 1 < entries.size(); i += 2) {
				// super.put adds the pair without saving, so loading does not rewrite the file
				// once per pair.
				super.put(new String(entries.get(i), StandardCharsets.UTF_8), parser.parseFrom(entries.get(i + 1)));
			}
		} catch (IOException e) {
			AppContext.logError("reading " + file, e);
		}
	}

	@Override
	public synchronized ProtoMessage put(String key, ProtoMessage value) {
		ProtoMessage old = super.put(key, value);
		save();
		return old;
	}

	@Override
	public synchronized ProtoMessage remove(Object key) {
		ProtoMessage old = super.remove(key);
		save();
		return old;
	}

	/**
	 * Synchronized with put and remove, so each full rewrite reflects one consistent state of the
	 * map.
	 */
	public synchronized void save() {
		List<byte[]> entries = new ArrayList<byte[]>();
		for (Map.Entry<String, ProtoMessage> entry : entrySet()) {
			entries.add(entry.getKey().getBytes(StandardCharsets.UTF_8));
			entries.add(entry.getValue().toByteArray());
		}
		SendAppEvents.writeEntries(file, entries);
	}
}
