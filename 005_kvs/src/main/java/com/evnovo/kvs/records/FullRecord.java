/*
 * Type-76 record laid out as type, kind, start, end, version and checksum: 1 + 1 + 8 + 8 + 2 + 8 =
 * 28 bytes. The field values of -1 only apply until a constructor sets or parses them.
 */
package com.evnovo.kvs.records;

import com.evnovo.parcer.TDataParcer;

import java.io.IOException;

public final class FullRecord extends Record
{
	public byte kind = (byte)-1;
	public long start = -1;
	public long end = -1;
	public short version = -1;
	public long checksum = -1;
	
	public FullRecord(byte kind, long start, long end, short version, long checksum)throws IOException{
		this.type = 76;
		this.kind = kind;
		this.start = start;
		this.end = end;
		this.version = version;
		this.checksum = checksum;
		this.serialize();
	}
	
	public FullRecord(byte[] data) throws IOException{
		this.data = data;
		this.deserialize();
	}
	 
	protected final void serialize() throws IOException{
		TDataParcer writer = new TDataParcer(2 + Long.BYTES + Long.BYTES + Short.BYTES + Long.BYTES);
		writer.write_byte(this.type);
		writer.write_byte(this.kind);
		writer.write_long(this.start);
		writer.write_long(this.end);
		writer.write_short(this.version);
		writer.write_long(this.checksum);
		this.data = writer.buf;
	}

	protected final void deserialize() throws IOException{
		TDataParcer reader = TDataParcer.create_reader(this.data);
		this.type = reader.read_byte();
		this.kind = reader.read_byte();
		this.start = reader.read_long();
		this.end = reader.read_long();
		this.version = reader.read_short();
		this.checksum = reader.read_long();
	}
	
}
