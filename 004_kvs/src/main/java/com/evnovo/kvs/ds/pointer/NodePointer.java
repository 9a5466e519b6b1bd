/*
 * Pairs a 32-bit flags word with a 64-bit file offset, serialized as 12 bytes with the int first
 * and then the long. The top flag bit marks a node that carries a value. The two-argument
 * constructor decodes type, length and index through PackedFields and throws when any is out of
 * range or the type is 0, while the no-argument constructor skips these checks and leaves offset
 * at -1.
 */
package com.evnovo.kvs.ds.pointer;

import com.evnovo.kvs.codec.BigEndianCodec;
import com.evnovo.kvs.codec.ByteStream;

public class NodePointer {

	/**
	 * Equals 0x80000000 (Integer.MIN_VALUE), so setting it makes flags negative.
	 */
	public static final int SIGN_BIT = 0b1000_0000_0000_0000_0000_0000_0000_0000;

	public int flags = 0;
	public long offset = -1;


	/**
	 * Set the flag for a value stored along with the node
	 * @param hasValue
	 * @return - the updated flags
	 */
	public int setValueFlag(boolean hasValue) {
		// Example: flags 5 becomes 5 | 0x80000000 = -2147483643; clearing the bit gives 5 again,
		// and other bits are never touched.
		if(hasValue) {
			this.flags = this.flags | SIGN_BIT;
		} else {
			this.flags = this.flags & ~SIGN_BIT;
		}

		return this.flags;
	}

	/**
	 * check if node has value flag set
	 * @return - True if flag bit for a value set to "1"
	 */
	public boolean hasValueFlag() {
		if ((this.flags & SIGN_BIT) != 0) {
			return true;
		} else {
			return false;
		}
	}



	public NodePointer() {
	}

	public NodePointer(int type, long offset) {
		// Checks run on the stored fields, so a throw happens after flags and offset are assigned;
		// type 0 also prints debug output before throwing.
		this.flags = type;
		this.offset = offset;

		int pnIdx = PackedFields.getLowBits(this.flags);
		int len = PackedFields.getHighType(this.flags);
		int typ = PackedFields.getType(this.flags);

		if(typ > 15) {
			throw new RuntimeException("(type > 15)");
		}

		if(len > 15) {
			throw new RuntimeException("(len > 15)");
		}

		if(pnIdx > 30000) {
			throw new RuntimeException("(pn_idx > 30000)");
		}

		if(typ == 0) {
			printDebug();
			throw new RuntimeException("type == 0");
		}



	}

	public static NodePointer fromBytes(byte[] data) {
		ByteStream source = new ByteStream(data);
		return read(source);
	}

	/**
	 * The read order of an int and then a long must match writeTo.
	 */
	public static NodePointer read(ByteStream source) {
		int flags = source.readInt();
		long offset = source.readLong();
		return new NodePointer(flags, offset);
	}

	public byte[] toBytes() {

		// 12 bytes hold the 4-byte flags followed by the 8-byte offset.
		ByteStream source = new ByteStream(12);
		return writeTo(source);
	}

	/**
	 * Returns the stream's whole backing array, which is longer than 12 bytes if the caller passed
	 * a bigger stream.
	 */
	public byte[] writeTo(ByteStream source) {
		source.writeInt(this.flags);
		source.writeLong(this.offset);
		return source.data;
	}

	public void printDebug() {
		int pnIdx = PackedFields.getLowBits(this.flags);
		int len = PackedFields.getHighType(this.flags);
		int typ = PackedFields.getType(this.flags);

		System.out.println("value flag: " + this.hasValueFlag());

		System.out.println("flags: " +this.flags);
		System.out.println("flags: " + Integer.toBinaryString(flags));
		System.out.println("type: " +typ);
		System.out.println("len: " +len);
		System.out.println("pnid: " +(pnIdx));
		System.out.println("offset: " +this.offset);

		byte[] bl = BigEndianCodec.encodeLong(this.offset);
		// Bytes 4 to 7 of the big-endian encoding are the low 32 bits of offset, printed as an
		// int.
		int offset1 = BigEndianCodec.decodeInt(new byte[] {bl[0+4], bl[1+4], bl[2+4], bl[3+4]});

		System.out.println("offset: " +offset1);

		// The same four bytes in reverse order, printed as a second int.
		offset1 = BigEndianCodec.decodeInt(new byte[] {bl[7], bl[6], bl[5], bl[4]});
		System.out.println("offset: " +offset1);

		System.out.println("po.offset: " + new String(BigEndianCodec.encodeLong(this.offset)));
	}
}
