/*
 * Tests the generated message classes. Built messages must stay fixed when their builder changes,
 * nested, repeated and bytes fields must survive a round trip through bytes, and bytes that do not
 * parse must be rejected. StatRecord is filled by reaching into a builder's instance after
 * copyOnWrite.
 */
package app.core;

import static org.junit.Assert.*;

import ads.sdk.proto.*;
import app.ads.proto.*;
import com.google.protobuf.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtoMessageTest {
	static StatEvent event(ByteString eventCase, EventStatus status) {
		StatEvent e = new StatEvent();
		StatEvent.setEventCase(e, eventCase);
		StatEvent.setStatus(e, status);
		return e;
	}

	static StatRecord parse(byte[] bytes) throws InvalidProtocolBufferException {
		return (StatRecord) StatRecord.DEFAULT_INSTANCE.getParserForType().parseFrom(bytes);
	}

	@Test
	public void nestedRepeatedAndBytesFieldsSurviveAndBuiltMessagesStayFixed() throws Exception {
		AdRequest.Builder rb = AdRequest.DEFAULT_INSTANCE.toBuilder();
		AdRequest request = (AdRequest) rb.setFormat(AdFormat.INTERSTITIAL).setAppId(77).setSlotId("s1").build();
		// Changing the builder after build() leaves request at "s1", and the default instance
		// keeps a null slotId.
		rb.setSlotId("s2");
		assertEquals("s1", request.slotId);
		assertEquals("s2", ((AdRequest) rb.build()).slotId);
		assertNull(AdRequest.DEFAULT_INSTANCE.slotId);

		StatRecord.Builder b = StatRecord.DEFAULT_INSTANCE.toBuilder();
		// copyOnWrite gives the builder its own instance, so the fields set on it below do not
		// touch DEFAULT_INSTANCE.
		b.copyOnWrite();
		StatRecord m = (StatRecord) b.instance;
		StatRecord.setRequest(m, request);
		StatRecord.setDetails(m, "d");
		m.createdAt = 1L << 40;
		m.loadMillis = -3;
		ByteString raw = ByteString.copyFrom(new byte[] {0, 1, (byte) 255});
		m.events.add(event(raw, EventStatus.SHOWN));
		m.events.add(event(ByteString.EMPTY, EventStatus.ADAPTER_NOT_FOUND));
		// A null case and a null status must come back as null after the round trip.
		m.events.add(event(null, null));
		StatRecord built = (StatRecord) b.build();
		// Copying and changing the builder again must leave built alone: it still has three events
		// and details "d".
		b.copyOnWrite();
		((StatRecord) b.instance).events.add(new StatEvent());
		StatRecord.setDetails((StatRecord) b.instance, "changed");
		assertEquals(3, built.events.size());
		assertEquals("d", built.details);
		assertTrue(StatRecord.DEFAULT_INSTANCE.events.isEmpty());

		ByteString unknown = ByteString.copyFrom(new byte[] {0x7A, 2, 'z', 'z'});
		// The bytes named unknown are put in front, and parsing must still give back every field
		// of built.
		StatRecord p = parse(unknown.concat(ByteString.copyFrom(built.toByteArray())).toByteArray());
		AdRequest r = p.getRequest();
		// INTERSTITIAL reads back as format 2, and the app id as id 77.
		assertEquals("2 77 s1 d " + (1L << 40) + " -3", r.format + " " + r.id + " " + r.slotId + " " + p.details + " " + p.createdAt + " " + p.loadMillis);
		assertEquals(3, p.events.size());
		Object[] want = {raw, EventStatus.SHOWN, ByteString.EMPTY, EventStatus.ADAPTER_NOT_FOUND, null, null};
		for (int i = 0; i < 3; i++) {
			assertEquals(want[2 * i], p.events.get(i).eventCase);
			assertEquals(want[2 * i + 1], p.events.get(i).status);
		}
	}

	@Test
	public void bytesThatAreNotAMessageAreRejected() {
		byte[][] bad = {{0x0A, 0x05, 1}, {0x0F}, {0x0A, 0x02, 0x1A, 0x05}, {(byte) 0x80}};
		for (byte[] b : bad) {
			assertThrows(InvalidProtocolBufferException.class, () -> parse(b));
			// Each input must fail both through the parser and through mergeFrom on a builder.
			assertThrows(InvalidProtocolBufferException.class, () -> StatRecord.DEFAULT_INSTANCE.toBuilder().mergeFrom(b));
		}
	}
}
