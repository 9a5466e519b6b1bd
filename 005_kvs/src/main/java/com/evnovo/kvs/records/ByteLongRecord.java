/*
 * Type-80 record laid out as a type byte, a kind byte and a long value. The long constructor never
 * sets kind, so it is written as 0; the byte-array constructor parses the same layout back.
 */
package com.evnovo.kvs.records;

import com.evnovo.parcer.TDataParcer;

import java.io.IOException;

public final class ByteLongRecord extends Record
{
	public byte kind;
	public long value;
	
	public ByteLongRecord(long value) throws IOException{
		this.type = 80;
		this.value = value;
		this.serialize();
	}
	
	public ByteLongRecord(byte[] data) throws IOException{
		this.data = data;
		this.deserialize();
	}
	 
	protected final void serialize() throws IOException{
		// Buffer sized 26, while the three writes take 1 + 1 + 8 = 10 bytes.
		TDataParcer writer = new TDataParcer(26);
		writer.write_byte(this.type);
		writer.write_byte(this.kind);
		writer.write_long(this.value);
		this.data = writer.buf;
	}

	protected final void deserialize() throws IOException{
		TDataParcer reader = TDataParcer.create_reader(this.data);
		this.type = reader.read_byte();
		this.kind = reader.read_byte();
		this.value = reader.read_long();
	}
}
