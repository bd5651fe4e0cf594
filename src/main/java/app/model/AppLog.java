package app.model;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

import app.core.ProtoMessage;

/** A log entry: a metric, or an ad id with the kind of thing that happened to it. */
public final class AppLog extends ProtoMessage {
	public static final int TYPE_METRIC = 1;
	public static final int TYPE_AD = 2;

	/**
	 * TYPE_METRIC or TYPE_AD; a metric entry fills metric, an ad entry adId and kind.
	 */
	public int logType;
	public Metric metric;
	public String adId;
	public String kind;
	public long timestamp;

	@Override
	public void writeTo(CodedOutputStream out) throws IOException {
		out.writeInt32(1, logType);
		writeEnum(out, 2, metric);
		writeString(out, 3, adId);
		writeString(out, 4, kind);
		out.writeInt64(5, timestamp);
	}

	@Override
	public boolean readField(CodedInputStream in, int tag) throws IOException {
		// The tag without its three wire-type bits is the field number; unknown numbers return
		// false.
		switch (tag >>> 3) {
			case 1: logType = in.readInt32(); return true;
			case 2: metric = readEnum(in, Metric.values()); return true;
			case 3: adId = in.readString(); return true;
			case 4: kind = in.readString(); return true;
			case 5: timestamp = in.readInt64(); return true;
			default: return false;
		}
	}
}
