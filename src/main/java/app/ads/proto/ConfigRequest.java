/*
 * Wraps an AdRequest with the revision of the config the caller already holds. The request travels
 * as nested message bytes in field 1 and the revision as field 2. The static setters change a
 * message in place, and the Builder has no setters of its own, only the copy-on-write base.
 */
package app.ads.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

import ads.sdk.proto.AdRequest;
import app.core.ProtoMessage;

/** Asks for the mediation config of a request, naming the revision already held. */
public final class ConfigRequest extends ProtoMessage {
	public static final ConfigRequest DEFAULT_INSTANCE = new ConfigRequest();

	public AdRequest request;
	public String revision;

	public static void setRequest(ConfigRequest message, AdRequest request) {
		message.request = request;
	}

	public static void setRevision(ConfigRequest message, String revision) {
		message.revision = revision;
	}

	@Override
	public void writeTo(CodedOutputStream out) throws IOException {
		// A null request or a null revision is left out of the encoding.
		writeMessage(out, 1, request);
		writeString(out, 2, revision);
	}

	@Override
	public boolean readField(CodedInputStream in, int tag) throws IOException {
		switch (tag >>> 3) {
			case 1: request = readMessage(in, AdRequest.class); return true;
			case 2: revision = in.readString(); return true;
			default: return false;
		}
	}

	@Override
	public Builder toBuilder() {
		return new Builder(this);
	}

	public static final class Builder extends ProtoMessage.Builder {
		public Builder(ConfigRequest instance) {
			super(instance);
		}
	}
}
