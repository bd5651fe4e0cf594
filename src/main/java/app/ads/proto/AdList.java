/*
 * Holds a mediation config: the adapters to try, a float weight per adapter at the same index, a
 * time to live and a revision. parseFrom goes through the default instance's parser, which builds
 * a new AdList by reflection and merges the bytes into it, so the shared default stays empty.
 */
package app.ads.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ads.banner.collections.FloatList;
import app.ads.model.MediatedAd;
import app.core.ProtoMessage;

/** A mediation config: the networks to try, with the weight at the same index. */
public final class AdList extends ProtoMessage {
	public static final AdList DEFAULT_INSTANCE = new AdList();

	public ByteString requestId;
	public List<MediatedAd> adapters = new ArrayList<MediatedAd>();
	public FloatList weights = new FloatList();
	public int ttlSeconds;
	public String revision;

	public int getAdapterCount() {
		return adapters.size();
	}

	public static AdList parseFrom(byte[] data) throws InvalidProtocolBufferException {
		return (AdList) DEFAULT_INSTANCE.getParserForType().parseFrom(data);
	}

	@Override
	public ProtoMessage copy() {
		AdList copy = (AdList) super.copy();
		// The clone gets new lists, but the MediatedAd entries in them are the same objects as in
		// the original.
		copy.adapters = copyList(adapters);
		copy.weights = weights.copy();
		return copy;
	}

	@Override
	public void writeTo(CodedOutputStream out) throws IOException {
		writeBytes(out, 1, requestId);
		writeMessages(out, 2, adapters);
		for (int i = 0; i < weights.size(); i++) {
			out.writeFloat(3, weights.get(i));
		}
		out.writeInt32(4, ttlSeconds);
		writeString(out, 5, revision);
	}

	@Override
	public boolean readField(CodedInputStream in, int tag) throws IOException {
		switch (tag >>> 3) {
			case 1: requestId = in.readBytes(); return true;
			// Each occurrence of field 2 is a nested message, parsed from its own bytes and
			// appended. The adapter order is therefore the wire order, and the weights are matched
			// to adapters by that index.
			case 2: adapters.add(readMessage(in, MediatedAd.class)); return true;
			case 3: weights.add(in.readFloat()); return true;
			case 4: ttlSeconds = in.readInt32(); return true;
			case 5: revision = in.readString(); return true;
			default: return false;
		}
	}
}
