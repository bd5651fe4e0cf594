package app.core;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the protocol messages: public fields, encoded with protobuf's coded streams. Each
 * message writes its fields in writeTo and reads one field in readField.
 */
public abstract class ProtoMessage implements Cloneable {

	public abstract void writeTo(CodedOutputStream out) throws IOException;

	/** Reads the field of the given tag, returning false for a tag this message does not know. */
	public abstract boolean readField(CodedInputStream in, int tag) throws IOException;

	/**
	 * The stream writes only to memory, so an IOException here is unexpected and becomes
	 * IllegalStateException.
	 */
	public final byte[] toByteArray() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			CodedOutputStream out = CodedOutputStream.newInstance(bytes);
			writeTo(out);
			// CodedOutputStream buffers, so without flush the returned bytes would be short or
			// empty.
			out.flush();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public final void mergeFrom(byte[] data) throws InvalidProtocolBufferException {
		CodedInputStream in = CodedInputStream.newInstance(data);
		try {
			int tag;
			// readTag returns 0 at the end of input.
			while ((tag = in.readTag()) != 0) {
				if (!readField(in, tag)) {
					// Unknown fields are skipped and dropped, so they are not written back.
					in.skipField(tag);
				}
			}
		} catch (InvalidProtocolBufferException e) {
			// Rethrown as is, since it is also an IOException and would otherwise be wrapped again
			// below.
			throw e;
		} catch (IOException e) {
			throw new InvalidProtocolBufferException(e);
		}
	}

	/** A shallow copy; messages holding lists copy them too. */
	public ProtoMessage copy() {
		try {
			// Works because this class implements Cloneable, which every subclass inherits.
			return (ProtoMessage) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public Builder toBuilder() {
		return new Builder(this);
	}

	public final Parser getParserForType() {
		return new Parser(getClass());
	}

	/** Copy-on-write builder: build hands out the instance, and the next copyOnWrite copies it. */
	public static class Builder {
		public ProtoMessage instance;
		/**
		 * Starts true so the first change copies the instance the builder was made from, e.g. a
		 * DEFAULT_INSTANCE.
		 */
		public boolean shared = true;

		public Builder(ProtoMessage instance) {
			this.instance = instance;
		}

		public final void copyOnWrite() {
			if (shared) {
				instance = instance.copy();
				shared = false;
			}
		}

		public final ProtoMessage build() {
			// The caller now holds instance, so the next change must copy it first.
			shared = true;
			return instance;
		}

		public final Builder mergeFrom(byte[] data) throws InvalidProtocolBufferException {
			copyOnWrite();
			instance.mergeFrom(data);
			return this;
		}
	}

	/** Creates messages of one type from their bytes. */
	public static final class Parser {
		public final Class<? extends ProtoMessage> type;

		public Parser(Class<? extends ProtoMessage> type) {
			this.type = type;
		}

		public final ProtoMessage parseFrom(byte[] data) throws InvalidProtocolBufferException {
			ProtoMessage message;
			try {
				// Each message type needs an accessible no-argument constructor.
				message = type.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			message.mergeFrom(data);
			return message;
		}
	}

	// Field helpers: null values are not written.

	public static void writeString(CodedOutputStream out, int field, String value) throws IOException {
		if (value != null) {
			out.writeString(field, value);
		}
	}

	public static void writeBytes(CodedOutputStream out, int field, ByteString value) throws IOException {
		if (value != null) {
			out.writeBytes(field, value);
		}
	}

	public static void writeMessage(CodedOutputStream out, int field, ProtoMessage value) throws IOException {
		if (value != null) {
			// A nested message goes out as the length-delimited bytes of its own encoding.
			out.writeByteArray(field, value.toByteArray());
		}
	}

	public static void writeMessages(CodedOutputStream out, int field, List<? extends ProtoMessage> values) throws IOException {
		for (ProtoMessage value : values) {
			writeMessage(out, field, value);
		}
	}

	public static void writeEnum(CodedOutputStream out, int field, Enum<?> value) throws IOException {
		if (value != null) {
			// Enums go by ordinal, so the order of the constants is the wire format.
			out.writeInt32(field, value.ordinal());
		}
	}

	/** The constant at the number read, or null for a number out of range. */
	public static <E extends Enum<E>> E readEnum(CodedInputStream in, E[] values) throws IOException {
		int n = in.readInt32();
		// e.g. 7 with six constants gives null, as does any negative number.
		return n >= 0 && n < values.length ? values[n] : null;
	}

	@SuppressWarnings("unchecked")
	public static <M extends ProtoMessage> M readMessage(CodedInputStream in, Class<M> type) throws IOException {
		// Each nested message is parsed into a new instance of type.
		return (M) new Parser(type).parseFrom(in.readByteArray());
	}

	public static <T> List<T> copyList(List<T> list) {
		// A new list holding the same elements; the elements are not copied.
		return new ArrayList<T>(list);
	}
}
