/*
 * Holds one network entry of a mediation config and encodes it as five fields. AdList reads each
 * entry from its nested bytes with readMessage. The network is kept as an AdNetwork constant and
 * is written as its ordinal.
 */
package app.ads.model;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

import app.core.ProtoMessage;

/** One network of a mediation config, with its ad unit ids. */
public final class MediatedAd extends ProtoMessage {
	public ByteString mediationId;
	public AdNetwork network;
	public String adUnitId;
	public String testAdUnitId;
	public boolean test;

	public boolean isTest() {
		return test;
	}

	public boolean hasNetwork() {
		return network != null;
	}

	public AdNetwork getNetwork() {
		return network;
	}

	@Override
	public void writeTo(CodedOutputStream out) throws IOException {
		writeBytes(out, 1, mediationId);
		writeEnum(out, 2, network);
		writeString(out, 3, adUnitId);
		writeString(out, 4, testAdUnitId);
		out.writeBool(5, test);
	}

	@Override
	public boolean readField(CodedInputStream in, int tag) throws IOException {
		switch (tag >>> 3) {
			case 1: mediationId = in.readBytes(); return true;
			// A number outside the AdNetwork ordinals leaves network null, which hasNetwork
			// reports as false. writeTo then omits field 2.
			case 2: network = readEnum(in, AdNetwork.values()); return true;
			case 3: adUnitId = in.readString(); return true;
			case 4: testAdUnitId = in.readString(); return true;
			case 5: test = in.readBool(); return true;
			default: return false;
		}
	}
}
