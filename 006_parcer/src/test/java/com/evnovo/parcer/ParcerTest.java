/*
 * Checks the byte encoding helpers. ByteParser is tested for little-endian and ByteParserBE for
 * big-endian byte order, each with round trips. The ParcerUtils UTF-8 and value conversions are
 * checked, along with a TDataParcer write-then-read of mixed values including a null string, an
 * empty array and raw UUID bytes. The UUID and packing helpers in Other are tested too. The last
 * test runs two demo mains and compares what each prints.
 */
package com.evnovo.parcer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;

import org.junit.jupiter.api.Test;

public class ParcerTest {

	@Test
	public void byteParserIsLittleEndian() {
		// Little-endian puts the lowest byte, 0x08, first.
		byte[] b = ByteParser.long_to_bytes(0x0102030405060708L);
		assertEquals(0x08, b[0]);
		assertEquals(0x0102030405060708L, ByteParser.bytes_to_long(b));
		assertEquals(-2, ByteParser.bytes_to_int(ByteParser.int_to_bytes(-2)));
		assertEquals(0x04, ByteParser.int_to_bytes(0x01020304)[0]);
		// Short.MIN_VALUE checks that the sign bit survives the round trip.
		assertEquals(Short.MIN_VALUE, ByteParser.bytes_to_short(ByteParser.short_to_bytes(Short.MIN_VALUE)));
	}

	@Test
	public void byteParserBEIsBigEndian() {
		byte[] b = ByteParserBE.long_to_bytes(0x0102030405060708L);
		// Big-endian puts the highest byte, 0x01, first.
		assertEquals(0x01, b[0]);
		assertEquals(0x0102030405060708L, ByteParserBE.bytes_to_long(b));
		assertEquals(0x01, ByteParserBE.int_to_bytes(0x01020304)[0]);
		assertEquals(-2, ByteParserBE.bytes_to_int(ByteParserBE.int_to_bytes(-2)));
		assertEquals((short) -300, ByteParserBE.bytes_to_short(ByteParserBE.short_to_bytes((short) -300)));
	}

	@Test
	public void parcerUtilsStrings() {
		byte[] b = ParcerUtils.get_bytes_utf8("J\u00fcrgen");
		// "Jürgen" has six characters, and ü takes two bytes in UTF-8, giving 7.
		assertEquals(7, b.length);
		assertEquals("J\u00fcrgen", ParcerUtils.get_string_utf8(b));
		// Conversion stops at the first zero byte, so 'c' is dropped.
		assertEquals("ab", ParcerUtils.bytes_to_string(new byte[] { 'a', 'b', 0, 'c' }));
		assertEquals(7L, ByteParser.bytes_to_long(ParcerUtils.value_to_bytes(7L)));
		// A Double is not accepted and must raise a RuntimeException.
		assertThrows(RuntimeException.class, () -> ParcerUtils.value_to_bytes(1.5));
	}

	@Test
	public void tDataParcerAndOther() {
		TDataParcer p = new TDataParcer(2);
		p.write_long(Long.MIN_VALUE);
		p.write_int(-7);
		p.write_short((short) 9);
		p.write_boolean(true);
		p.write_double(2.5);
		p.write_string("x\u00e9");
		// A null string and an empty array must read back as null and as a zero-length array.
		p.write_string(null);
		p.write_byte_array(new byte[0]);
		// The 16 UUID bytes go in raw and are read back below with get into a 16-byte array.
		p.put(Other.uuid_to_bytes_LE(new UUID(1L, 2L)));

		// The reader works on the writer's buffer and must read values back in the same order they
		// were written.
		TDataParcer r = new TDataParcer(p.buf);
		assertEquals(Long.MIN_VALUE, r.read_long());
		assertEquals(-7, r.read_int());
		assertEquals(9, r.read_short());
		assertTrue(r.read_boolean());
		assertEquals(2.5, r.read_double());
		assertEquals("x\u00e9", r.read_string());
		assertNull(r.read_string());
		assertEquals(0, r.read_byte_array().length);
		byte[] u = new byte[16];
		r.get(u);
		assertEquals(new UUID(1L, 2L), Other.uuid_from_bytes_LE(u));

		UUID id = UUID.randomUUID();
		assertEquals(id, Other.uuid_from_bytes_BE(Other.uuid_to_bytes_BE(id)));
		long[] l = Other._16_bytes_to_long_BE(Other.uuid_to_bytes_BE(id));
		assertEquals(id.getMostSignificantBits(), l[0]);
		// 555 is 0x022B, stored low byte first as 0x2b, 0x02; the short -1 is 0xFFFF, giving 0xff,
		// 0xff.
		assertArrayEquals(new byte[] { 0x2b, 0x02, (byte) 0xff, (byte) 0xff }, Other.type_and_size((short) 555, (short) -1));
	}

	@Test
	public void mainsReadBackWhatTheyWrote() {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		try {
			com.evnovo.parcer.Test.main(new String[0]);
			ByteParserBE.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// halves[0] holds the output before the first separator and halves[1] the output up to the
		// next one; each part must contain all three lines.
		String[] halves = b.toString().split("=============================");
		for (String line : new String[] { "long min: -9223372036854775808", "int max: 2147483647", "double max: 1.7976931348623157E308" })
			assertTrue(halves[0].contains(line) && halves[1].contains(line), line);
		// Takes the second part from its first "time: " onward and splits it on any line break;
		// the three lines that follow must be identical.
		String[] times = halves[1].substring(halves[1].indexOf("time: ")).split("\\R");
		assertEquals(times[0], times[1]);
		assertEquals(times[0], times[2]);
	}
}
