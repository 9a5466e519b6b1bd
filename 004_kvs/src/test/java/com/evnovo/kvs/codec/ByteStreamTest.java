package com.evnovo.kvs.codec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class ByteStreamTest {

	@Test
	public void dataHoldsEveryWriteAfterTheBufferGrows() {
		ByteStream out = new ByteStream(4);
		out.writeByte((byte) 7);
		out.writeShort((short) -2);
		out.writeInt(123456);
		out.writeLong(-5L);
		out.writeString("kind");
		out.writeBytes(new byte[] { 1, 2, 3 });
		out.trim();

		ByteStream in = ByteStream.wrap(out.data);
		assertEquals(7, in.readByte());
		assertEquals(-2, in.readShort());
		assertEquals(123456, in.readInt());
		assertEquals(-5L, in.readLong());
		assertEquals("kind", in.readString());
		byte[] raw = new byte[3];
		in.readBytesInto(raw);
		assertArrayEquals(new byte[] { 1, 2, 3 }, raw);
		assertEquals(out.data.length, in.getPos());
	}

	@Test
	public void codecBytesAndStreamBytesHaveOneByteOrder() {
		// node blocks hold keys from IdxKey.to_bytes (the codec) and are read back by ByteStream
		assertEquals(0x0102030405L, ByteStream.wrap(BigEndianCodec.encodeLong(0x0102030405L)).readLong());
		assertEquals(-3, ByteStream.wrap(BigEndianCodec.encodeInt(-3)).readInt());
		// BlockStore writes a record length with ByteStream and reads it with the codec
		ByteStream len = new ByteStream(4);
		len.writeInt(300);
		assertEquals(300, BigEndianCodec.decodeInt(len.data));
		assertEquals((short) 300, BigEndianCodec.decodeShort(BigEndianCodec.encodeShort((short) 300)));
	}
}
