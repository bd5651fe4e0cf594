/*
 * Holds the server's ad offer as two parallel lists, slot strings and integer weights. mergeFrom
 * fills them one element per occurrence of repeated fields 1 and 2. copy gives the clone its own
 * lists, so a builder's copy can grow them without touching the original.
 */
package ads.sdk.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ads.banner.collections.IntList;
import app.core.ProtoMessage;

/** The ads the server offers: one package name per slot, with the weight at the same index. */
public final class AdResponse extends ProtoMessage {
	public static final AdResponse DEFAULT_INSTANCE = new AdResponse();

	public List<String> slots = new ArrayList<String>();
	public IntList weights = new IntList();

	public int getCount() {
		return slots.size();
	}

	public String getSlot(int i) {
		return slots.get(i);
	}

	public boolean isEmpty() {
		return slots.isEmpty();
	}

	@Override
	public ProtoMessage copy() {
		AdResponse copy = (AdResponse) super.copy();
		copy.slots = copyList(slots);
		copy.weights = weights.copy();
		return copy;
	}

	@Override
	public void writeTo(CodedOutputStream out) throws IOException {
		for (String slot : slots) {
			out.writeString(1, slot);
		}
		// Weights are written one tag per value, not packed, and readField appends them back in
		// the same order.
		for (int i = 0; i < weights.size(); i++) {
			out.writeInt32(2, weights.get(i));
		}
	}

	@Override
	public boolean readField(CodedInputStream in, int tag) throws IOException {
		switch (tag >>> 3) {
			case 1: slots.add(in.readString()); return true;
			case 2: weights.add(in.readInt32()); return true;
			default: return false;
		}
	}
}
