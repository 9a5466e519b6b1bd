/*
 * Checks the EpMessage wire format. A message is written with to_bytes and read back with
 * EpMessage.read, and every field must come back unchanged. The body after the 8-byte header is
 * decoded on its own with MessageCodec.decodeBody. Wrong body lengths and a bad header size must
 * throw IOException.
 */
package com.evnovo.ep_api;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.evnovo.ep_api.wire.MessageCodec;

public class EpMessageTest {

	@Test
	public void roundTripWithEveryFieldAndChunkedData() throws IOException {
		byte[] data = new byte[150000];
		// Multiplying by 31 and truncating to a byte gives a varied pattern, so misplaced or
		// repeated chunks in the 150000-byte payload would fail the array comparison.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 31);
		EpMessage m = new EpMessage.Builder().set_type(2).set_subtype(7).set_ecode(3).set_lcode(99L).set_ts(123456789L)
				.set_sender("s\u00e9nder").set_receiver("/ex_ep_server_kvs/epoint").set_description(new byte[] { 1, 2 })
				.set_data(data).build();
		// The id is set after build() and must still be written into the frame.
		m.set_id("id-1");

		EpMessage r = EpMessage.read(new ByteArrayInputStream(m.to_bytes()));
		assertEquals(2, r.get_type());
		assertEquals(7, r.get_subtype());
		assertEquals(3, r.get_ecode());
		assertEquals(99L, r.get_lcode());
		assertEquals(123456789L, r.get_ts());
		assertEquals("s\u00e9nder", r.get_sender());
		assertEquals("/ex_ep_server_kvs/epoint", r.get_receiver());
		assertEquals("id-1", r.get_id());
		assertArrayEquals(new byte[] { 1, 2 }, r.get_description());
		assertArrayEquals(data, r.get_data());
	}

	@Test
	public void decodeBodyReadsTheRecordsAfterTheHeader() throws IOException {
		byte[] frame = new EpMessage(2, 1, new byte[] { 5, 6, 7 }).to_bytes();
		// Drops the 8-byte header and keeps only the records that follow it.
		byte[] body = Arrays.copyOfRange(frame, 8, frame.length);
		EpMessage m = new MessageCodec().decodeBody(2, body.length, body);
		assertEquals(2, m.get_type());
		assertEquals(1, m.get_subtype());
		assertArrayEquals(new byte[] { 5, 6, 7 }, m.get_data());
	}

	@Test
	public void wrongSizeIsRefused() throws IOException {
		byte[] frame = new EpMessage(2, 1, new byte[] { 5, 6, 7 }).to_bytes();
		byte[] body = Arrays.copyOfRange(frame, 8, frame.length);
		MessageCodec codec = new MessageCodec();
		// A negative length and the length 6, which differs from the real body length, must both
		// be refused.
		assertThrows(IOException.class, () -> codec.decodeBody(2, -1, body));
		assertThrows(IOException.class, () -> codec.decodeBody(2, 6, body));
		frame[7] = 9; // header size shorter than the first record
		assertThrows(IOException.class, () -> EpMessage.read(new ByteArrayInputStream(frame)));
	}
}
