/*
 * Holds one ad request as public fields and encodes it with the ProtoMessage coded streams: format
 * as field 1, id as field 2 and slot id as field 3. Builder setters copy the shared instance
 * before changing it. Each setter, like readField, also sets that field's presence bit in
 * bitField.
 */
package ads.sdk.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

import app.core.ProtoMessage;

/** A request for ads of one format, for an ad id and an optional slot id. */
public final class AdRequest extends ProtoMessage {
	public static final AdRequest DEFAULT_INSTANCE = new AdRequest();

	/**
	 * Presence bits as the setters and readField set them: 1 for format, 2 for slot id, 0x40 for
	 * id.
	 */
	public int bitField;
	public int format;
	public int id;
	public String slotId;

	public static void setFormat(AdRequest request, AdFormat format) {
		request.bitField |= 1;
		request.format = format.number;
	}

	@Override
	public void writeTo(CodedOutputStream out) throws IOException {
		out.writeInt32(1, format);
		out.writeInt32(2, id);
		writeString(out, 3, slotId);
	}

	@Override
	public boolean readField(CodedInputStream in, int tag) throws IOException {
		// The low three bits of a tag are the wire type, so the shift leaves the field number.
		// Returning false makes mergeFrom skip the field.
		switch (tag >>> 3) {
			case 1: bitField |= 1; format = in.readInt32(); return true;
			case 2: bitField |= 0x40; id = in.readInt32(); return true;
			case 3: bitField |= 2; slotId = in.readString(); return true;
			default: return false;
		}
	}

	@Override
	public Builder toBuilder() {
		return new Builder(this);
	}

	public static final class Builder extends ProtoMessage.Builder {
		public Builder(AdRequest instance) {
			super(instance);
		}

		public Builder setFormat(AdFormat format) {
			copyOnWrite();
			AdRequest.setFormat((AdRequest) instance, format);
			return this;
		}

		public Builder setAppId(int id) {
			copyOnWrite();
			AdRequest request = (AdRequest) instance;
			request.bitField |= 0x40;
			request.id = id;
			return this;
		}

		public Builder setSlotId(String slotId) {
			copyOnWrite();
			AdRequest request = (AdRequest) instance;
			request.bitField |= 2;
			request.slotId = slotId;
			return this;
		}
	}
}
