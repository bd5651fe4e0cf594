/*
 * Records one network outcome: an opaque bytes value in field 1 and an EventStatus, written as its
 * ordinal, in field 2. The static setters change the event in place and set no presence bits.
 */
package app.ads.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

import app.core.ProtoMessage;

/** One outcome of a mediated ad in a stat record. */
public final class StatEvent extends ProtoMessage {
	public static final StatEvent DEFAULT_INSTANCE = new StatEvent();

	public ByteString eventCase;
	public EventStatus status;

	public static void setEventCase(StatEvent event, ByteString eventCase) {
		event.eventCase = eventCase;
	}

	public static void setStatus(StatEvent event, EventStatus status) {
		event.status = status;
	}

	@Override
	public void writeTo(CodedOutputStream out) throws IOException {
		writeBytes(out, 1, eventCase);
		writeEnum(out, 2, status);
	}

	@Override
	public boolean readField(CodedInputStream in, int tag) throws IOException {
		switch (tag >>> 3) {
			case 1: eventCase = in.readBytes(); return true;
			// An ordinal past the EventStatus constants reads as null, and a null status is not
			// written back, so re-encoding drops it.
			case 2: status = readEnum(in, EventStatus.values()); return true;
			default: return false;
		}
	}

	@Override
	public Builder toBuilder() {
		return new Builder(this);
	}

	public static final class Builder extends ProtoMessage.Builder {
		public Builder(StatEvent instance) {
			super(instance);
		}
	}
}
