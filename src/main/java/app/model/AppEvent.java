/*
 * Holds one install tracking event of a package: a key, an EventType, two clocks, two free
 * parameters, whether the package is installed and its install time. Setters and readField record
 * each field in bitField0. writeTo encodes all eight fields, leaving out only null strings and a
 * null type.
 */
package app.model;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

import app.core.ProtoMessage;

/** An install tracking event of one package. */
public final class AppEvent extends ProtoMessage {
	public static final AppEvent DEFAULT_INSTANCE = new AppEvent();

	/**
	 * Presence bits: 1 key, 2 type, 8 timestamp, 0x10 elapsedRealtime, 0x20 param1, 0x40 param2,
	 * 0x80 installed, 0x100 installTime.
	 */
	public int bitField0;
	public String key;
	public EventType type;
	public long timestamp;
	public long elapsedRealtime;
	public String param1;
	public String param2;
	public boolean installed;
	public long installTime;

	public static void setKey(AppEvent event, String key) {
		event.bitField0 |= 1;
		event.key = key;
	}

	public static void setType(AppEvent event, EventType type) {
		event.bitField0 |= 2;
		event.type = type;
	}

	public static void setParam1(AppEvent event, String param1) {
		event.bitField0 |= 0x20;
		event.param1 = param1;
	}

	public static void setParam2(AppEvent event, String param2) {
		event.bitField0 |= 0x40;
		event.param2 = param2;
	}

	@Override
	public void writeTo(CodedOutputStream out) throws IOException {
		writeString(out, 1, key);
		writeEnum(out, 2, type);
		out.writeInt64(3, timestamp);
		out.writeInt64(4, elapsedRealtime);
		writeString(out, 5, param1);
		writeString(out, 6, param2);
		// Booleans and longs are always written, so a false or zero value is encoded explicitly.
		out.writeBool(7, installed);
		out.writeInt64(8, installTime);
	}

	@Override
	public boolean readField(CodedInputStream in, int tag) throws IOException {
		switch (tag >>> 3) {
			case 1: setKey(this, in.readString()); return true;
			// An out-of-range type number still sets bit 2 but stores a null type, which writeTo
			// then omits.
			case 2: setType(this, readEnum(in, EventType.values())); return true;
			case 3: bitField0 |= 8; timestamp = in.readInt64(); return true;
			case 4: bitField0 |= 0x10; elapsedRealtime = in.readInt64(); return true;
			case 5: setParam1(this, in.readString()); return true;
			case 6: setParam2(this, in.readString()); return true;
			case 7: bitField0 |= 0x80; installed = in.readBool(); return true;
			case 8: bitField0 |= 0x100; installTime = in.readInt64(); return true;
			default: return false;
		}
	}

	@Override
	public Builder toBuilder() {
		return new Builder(this);
	}

	public static final class Builder extends ProtoMessage.Builder {
		public Builder(AppEvent instance) {
			super(instance);
		}
	}
}
