/*
 * Keeps a List of ProtoMessages in a file in the app's files dir. The constructor parses each
 * stored entry with the given parser, and each set, add or remove rewrites the whole file from
 * items. Entries are length-delimited byte arrays written and read through protobuf's coded
 * streams. The static readEntries and writeEntries are shared with TrackingMap.
 */
package ads.banner;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import app.core.IoUtils;
import app.core.ProtoMessage;
import app.res.context.AppContext;

/** A list of messages kept in a file of the app's files, rewritten on each change. */
public final class SendAppEvents extends AbstractList<ProtoMessage> {
	public final File file;
	public final List<ProtoMessage> items = new ArrayList<ProtoMessage>();

	public SendAppEvents(String name, ProtoMessage.Parser parser) {
		file = new File(AppContext.getContext().getFilesDir(), name);
		try {
			for (byte[] entry : readEntries(file)) {
				// A failed parse stops loading at that entry, keeping only the items before it.
				// The next save writes just those, so the later entries leave the file too.
				items.add(parser.parseFrom(entry));
			}
		} catch (IOException e) {
			AppContext.logError("reading " + file, e);
		}
	}

	/** The length-delimited entries of the file, up to a damaged one; none when it is missing. */
	public static List<byte[]> readEntries(File file) {
		List<byte[]> entries = new ArrayList<byte[]>();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			CodedInputStream coded = CodedInputStream.newInstance(in);
			// Each entry is a varint length followed by that many bytes; a truncated entry throws,
			// and the entries read before it are still returned.
			while (!coded.isAtEnd()) {
				entries.add(coded.readByteArray());
			}
		} catch (IOException e) {
			// A missing file throws FileNotFoundException, which is logged only when the file
			// exists, so a first run stays silent.
			if (file.exists()) {
				AppContext.logError("reading " + file, e);
			}
		} finally {
			IoUtils.closeQuietly(in);
		}
		return entries;
	}

	/** Rewrites the file with the entries, each length-delimited. */
	public static void writeEntries(File file, List<byte[]> entries) {
		OutputStream out = null;
		try {
			// FileOutputStream truncates the file first; a failure midway leaves a partial file,
			// which readEntries later reads up to the damage.
			out = new FileOutputStream(file);
			CodedOutputStream coded = CodedOutputStream.newInstance(out);
			for (byte[] entry : entries) {
				coded.writeByteArrayNoTag(entry);
			}
			// CodedOutputStream buffers its output, so without this flush the last bytes would not
			// reach the file.
			coded.flush();
		} catch (IOException e) {
			AppContext.logError("writing " + file, e);
		} finally {
			IoUtils.closeQuietly(out);
		}
	}

	@Override
	public ProtoMessage get(int index) {
		return items.get(index);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public ProtoMessage set(int index, ProtoMessage element) {
		ProtoMessage old = items.set(index, element);
		save();
		return old;
	}

	@Override
	public void add(int index, ProtoMessage element) {
		items.add(index, element);
		save();
	}

	@Override
	public ProtoMessage remove(int index) {
		ProtoMessage old = items.remove(index);
		save();
		return old;
	}

	/**
	 * Serializes every item on each change, so a change costs time in proportion to the whole
	 * list.
	 */
	public void save() {
		List<byte[]> entries = new ArrayList<byte[]>();
		for (ProtoMessage item : items) {
			entries.add(item.toByteArray());
		}
		writeEntries(file, entries);
	}
}
