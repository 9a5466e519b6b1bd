/*
 * Type-81 record holding a single long: a type byte plus 8 bytes, 9 bytes in all.
 */
package com.evnovo.kvs.records;

import com.evnovo.parcer.TDataParcer;

import java.io.IOException;

public final class LongRecord extends Record
{
	public long value;
	
	public LongRecord(long value) throws IOException{
		this.type = 81;
		this.value = value;
		this.serialize();
	}
	
	public LongRecord(byte[] data) throws IOException{
		this.data = data;
		this.deserialize();
	}
	
	protected final void serialize() throws IOException{
		TDataParcer writer = new TDataParcer(1 + 8);
		writer.write_byte(this.type);
		writer.write_long(this.value);
		this.data = writer.buf;
	}
	
	protected final void deserialize() throws IOException{
		TDataParcer reader = TDataParcer.create_reader(data);
		this.type = reader.read_byte();
		this.value = reader.read_long();
	}
}
