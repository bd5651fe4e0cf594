/*
 * Holds the stats of one ad request: the request itself, a creation time, three durations, the
 * per-network events and a details string. setRequest and setDetails mark presence bits and
 * readField marks the rest. writeTo encodes all seven fields, skipping only null messages and
 * strings.
 */
package app.ads.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ads.sdk.proto.AdRequest;
import app.core.ProtoMessage;

/** The lifecycle of one mediated ad request: its timings and the outcome of each network. */
public final class StatRecord extends ProtoMessage {
	public static final StatRecord DEFAULT_INSTANCE = new StatRecord();

	/**
	 * Presence bits: 1 request, 2 createdAt, 4 loadMillis, 8 completeSeconds, 0x10 fillMillis,
	 * 0x20 details. The bit order does not follow the field numbers.
	 */
	public int presentFields;
	public AdRequest request;
	public long createdAt;
	public int loadMillis;
	public int fillMillis;
	public int completeSeconds;
	public List<StatEvent> events = new ArrayList<StatEvent>();
	public String details;

	/**
	 * Callers get the shared empty AdRequest instead of null, so reading its fields needs no null
	 * check.
	 */
	public AdRequest getRequest() {
		return request == null ? AdRequest.DEFAULT_INSTANCE : request;
	}

	public static void setRequest(StatRecord record, AdRequest request) {
		record.presentFields |= 1;
		record.request = request;
	}

	public static void setDetails(StatRecord record, String details) {
		record.presentFields |= 0x20;
		record.details = details;
	}

	@Override
	public ProtoMessage copy() {
		StatRecord copy = (StatRecord) super.copy();
		// Only the events list is copied; the request and the event objects are shared with the
		// original.
		copy.events = copyList(events);
		return copy;
	}

	@Override
	public void writeTo(CodedOutputStream out) throws IOException {
		writeMessage(out, 1, request);
		out.writeInt64(2, createdAt);
		out.writeInt32(3, loadMillis);
		out.writeInt32(4, fillMillis);
		out.writeInt32(5, completeSeconds);
		writeMessages(out, 6, events);
		writeString(out, 7, details);
	}

	@Override
	public boolean readField(CodedInputStream in, int tag) throws IOException {
		switch (tag >>> 3) {
			case 1: setRequest(this, readMessage(in, AdRequest.class)); return true;
			case 2: presentFields |= 2; createdAt = in.readInt64(); return true;
			case 3: presentFields |= 4; loadMillis = in.readInt32(); return true;
			case 4: presentFields |= 0x10; fillMillis = in.readInt32(); return true;
			case 5: presentFields |= 8; completeSeconds = in.readInt32(); return true;
			case 6: events.add(readMessage(in, StatEvent.class)); return true;
			case 7: setDetails(this, in.readString()); return true;
			default: return false;
		}
	}

	@Override
	public Builder toBuilder() {
		return new Builder(this);
	}

	public static final class Builder extends ProtoMessage.Builder {
		public Builder(StatRecord instance) {
			super(instance);
		}

		/**
		 * Reads the current instance without copyOnWrite, so the builder is not copied just to
		 * read this value.
		 */
		public long getCreatedAt() {
			return ((StatRecord) instance).createdAt;
		}
	}
}
