package app.model;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

import app.core.ProtoMessage;

/** The tracking state of a clicked package: 0 clicked, 1 installed, 2 uninstalled. */
public final class InstallState extends ProtoMessage {
	public static final InstallState DEFAULT_INSTANCE = new InstallState();

	/**
	 * Presence bits: state 1, timestamp 2, param1 4, param2 8.
	 */
	public int bitField0;
	/**
	 * 0 clicked, 1 installed, 2 uninstalled; the tracking tests store and expect these values.
	 */
	public int state;
	public long timestamp;
	public String param1;
	public String param2;

	public static void setParam1(InstallState state, String param1) {
		state.bitField0 |= 4;
		state.param1 = param1;
	}

	public static void setParam2(InstallState state, String param2) {
		state.bitField0 |= 8;
		state.param2 = param2;
	}

	@Override
	public void writeTo(CodedOutputStream out) throws IOException {
		out.writeInt32(1, state);
		out.writeInt64(2, timestamp);
		writeString(out, 3, param1);
		writeString(out, 4, param2);
	}

	@Override
	public boolean readField(CodedInputStream in, int tag) throws IOException {
		switch (tag >>> 3) {
			// Reading a field sets its presence bit, just as the setters do.
			case 1: bitField0 |= 1; state = in.readInt32(); return true;
			case 2: bitField0 |= 2; timestamp = in.readInt64(); return true;
			case 3: setParam1(this, in.readString()); return true;
			case 4: setParam2(this, in.readString()); return true;
			default: return false;
		}
	}

	@Override
	public Builder toBuilder() {
		return new Builder(this);
	}

	public static final class Builder extends ProtoMessage.Builder {
		public Builder(InstallState instance) {
			super(instance);
		}

		public Builder setState(int state) {
			// The instance is cast only after copyOnWrite, so the write goes to the instance that
			// call leaves in place.
			copyOnWrite();
			InstallState s = (InstallState) instance;
			s.bitField0 |= 1;
			s.state = state;
			return this;
		}
	}
}
