package com.evnovo.kvs.codec;

import com.evnovo.parcer.TDataParcer;

/**
 * Stand-in: the name kvs 2.0 callers use for 006 com.evnovo.parcer.TDataParcer.
 * It adds no logic: each member maps to the TDataParcer member of the same job,
 * and the field data is the buffer (TDataParcer.buf) after every write.
 */
public class ByteStream extends TDataParcer {

	public byte[] data;

	public ByteStream(int size) {
		super(size);
		data = buf;
	}

	public ByteStream(byte[] data) {
		super(data);
		this.data = buf;
	}

	public static ByteStream wrap(byte[] data) {
		return new ByteStream(data);
	}

	public int getPos() {
		return get_mark();
	}

	public void setPos(int pos) {
		set_mark(pos);
	}

	public void writeByte(byte a) {
		write_byte(a);
		data = buf;
	}

	public byte readByte() {
		return read_byte();
	}

	public void writeShort(short a) {
		write_short(a);
		data = buf;
	}

	public short readShort() {
		return read_short();
	}

	public void writeInt(int a) {
		write_int(a);
		data = buf;
	}

	public int readInt() {
		return read_int();
	}

	public void writeLong(long a) {
		write_long(a);
		data = buf;
	}

	public long readLong() {
		return read_long();
	}

	public void writeFloat(float a) {
		write_float(a);
		data = buf;
	}

	public float readFloat() {
		return read_float();
	}

	public void writeDouble(double a) {
		write_double(a);
		data = buf;
	}

	public double readDouble() {
		return read_double();
	}

	public void writeString(String s) {
		write_string(s);
		data = buf;
	}

	public String readString() {
		return read_string();
	}

	public byte[] readByteArray() {
		return read_byte_array();
	}

	public void writeBytes(byte[] a) {
		put(a);
		data = buf;
	}

	public void readBytesInto(byte[] a) {
		get(a);
	}

	@Override
	public void trim() {
		super.trim();
		data = buf;
	}
}
