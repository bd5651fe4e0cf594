package ads.banner.model;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

import app.core.ProtoMessage;

/** An ad shown on an app event: the trigger, its payload, and the ad id to show. */
public final class AdEvent extends ProtoMessage {

	/** The events that can trigger an ad; the ordinal is the wire number. */
	public enum Trigger {
		/**
		 * ACTIVITY_STARTED is wire number 0. New triggers go at the end so existing numbers stay
		 * the same.
		 */
		ACTIVITY_STARTED
	}

	public Trigger trigger;
	/** The field number of the value, 7 for an activity payload, 0 for none. */
	public int valueCase;
	public Object value;
	public String adId;

	@Override
	public void writeTo(CodedOutputStream out) throws IOException {
		writeEnum(out, 1, trigger);
		writeString(out, 2, adId);
		// value is cast to Payload, so it must hold one whenever valueCase is 7.
		if (valueCase == 7) {
			writeMessage(out, 7, (Payload) value);
		}
	}

	@Override
	public boolean readField(CodedInputStream in, int tag) throws IOException {
		// The field number is tag >>> 3: tag 58 is field 7.
		switch (tag >>> 3) {
			case 1: trigger = readEnum(in, Trigger.values()); return true;
			case 2: adId = in.readString(); return true;
			case 7: valueCase = 7; value = readMessage(in, Payload.class); return true;
			// Returns false for a field this message does not read.
			default: return false;
		}
	}

	/** Names the activity classes an event applies to, as a regular expression. */
	public static final class Payload extends ProtoMessage {
		public static final Payload DEFAULT = new Payload();

		public boolean expected;
		/**
		 * Stays the empty string when the field is absent.
		 */
		public String className = "";

		@Override
		public void writeTo(CodedOutputStream out) throws IOException {
			// Written even when false.
			out.writeBool(1, expected);
			writeString(out, 2, className);
		}

		@Override
		public boolean readField(CodedInputStream in, int tag) throws IOException {
			switch (tag >>> 3) {
				case 1: expected = in.readBool(); return true;
				case 2: className = in.readString(); return true;
				default: return false;
			}
		}
	}
}
