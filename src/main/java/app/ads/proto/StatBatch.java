/*
 * Collects the stat records for one upload. Each record is written as a nested message under field
 * 1, and reading appends them in wire order.
 */
package app.ads.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.core.ProtoMessage;

/** The stat records uploaded in one request. */
public final class StatBatch extends ProtoMessage {
	public static final StatBatch DEFAULT_INSTANCE = new StatBatch();

	public List<StatRecord> records = new ArrayList<StatRecord>();

	public static void addRecord(StatBatch batch, StatRecord record) {
		batch.records.add(record);
	}

	@Override
	public ProtoMessage copy() {
		StatBatch copy = (StatBatch) super.copy();
		// The copy has its own list but shares the StatRecord objects, so adding to the copy
		// leaves the original batch unchanged.
		copy.records = copyList(records);
		return copy;
	}

	@Override
	public void writeTo(CodedOutputStream out) throws IOException {
		writeMessages(out, 1, records);
	}

	@Override
	public boolean readField(CodedInputStream in, int tag) throws IOException {
		// Any field number other than 1 returns false, so mergeFrom skips it.
		if (tag >>> 3 != 1) {
			return false;
		}
		records.add(readMessage(in, StatRecord.class));
		return true;
	}

	@Override
	public Builder toBuilder() {
		return new Builder(this);
	}

	public static final class Builder extends ProtoMessage.Builder {
		public Builder(StatBatch instance) {
			super(instance);
		}
	}
}
