package ads.banner;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import app.core.IoUtils;
import app.core.ProtoMessage;
import app.res.context.AppContext;

/** A map of keys to messages kept in a file of the app's files, rewritten on each change. */
public final class TrackingMap extends HashMap<String, ProtoMessage> {
	public final File file;

	public TrackingMap(String name, ProtoMessage.Parser parser) {
		file = new File(AppContext.getContext().getFilesDir(), name);
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			CodedInputStream coded = CodedInputStream.newInstance(in);
			while (!coded.isAtEnd()) {
				String key = coded.readString();
				super.put(key, parser.parseFrom(coded.readByteArray()));
			}
		} catch (IOException e) {
			if (file.exists()) {
				AppContext.logError("reading " + file, e);
			}
		} finally {
			IoUtils.closeQuietly(in);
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

	public synchronized void save() {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			CodedOutputStream coded = CodedOutputStream.newInstance(out);
			for (Map.Entry<String, ProtoMessage> entry : entrySet()) {
				coded.writeStringNoTag(entry.getKey());
				coded.writeByteArrayNoTag(entry.getValue().toByteArray());
			}
			coded.flush();
		} catch (IOException e) {
			AppContext.logError("writing " + file, e);
		} finally {
			IoUtils.closeQuietly(out);
		}
	}
}
