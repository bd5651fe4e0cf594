package app.model;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import app.core.ProtoMessage;

/** The server's empty answer. */
public final class Response extends ProtoMessage {
	public static final Response DEFAULT_INSTANCE = new Response();

	/**
	 * Nothing to write: the message has no fields.
	 */
	@Override
	public void writeTo(CodedOutputStream out) {
	}

	@Override
	public boolean readField(CodedInputStream in, int tag) {
		// Every tag is reported as unknown.
		return false;
	}
}
