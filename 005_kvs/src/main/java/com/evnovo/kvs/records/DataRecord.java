/*
 * Type-75 record made of a 39-byte NodeInfo header followed by the payload. The constructor does
 * not serialize, so serialize must be called before data is used.
 */
package com.evnovo.kvs.records;

import com.evnovo.parcer.TDataParcer;

public final class DataRecord extends Record
{
	public NodeInfo info;
	public byte[] payload;
	
	public DataRecord(NodeInfo info, byte[] payload){
		super();
		this.type = 75;
		this.info = info;
		this.payload = payload;
	}

	protected final void deserialize(){
		TDataParcer reader = TDataParcer.create_reader(this.data);
		this.type = reader.read_byte();
		this.info = new NodeInfo();
		this.info.ptr = reader.read_long();
		this.info.prev = reader.read_long();
		this.info.next = reader.read_long();
		this.info.size = reader.read_short();
		this.info.length = reader.read_long();
		this.info.flags = reader.read_int();
		// The header is 1 + 8 + 8 + 8 + 2 + 8 + 4 = 39 bytes, and the rest of data is the payload;
		// for example, 100 bytes of data give a 61-byte payload.
		this.payload = new byte[data.length - (1 + Long.BYTES + Long.BYTES + Long.BYTES + Short.BYTES + Long.BYTES + 4)];
		System.arraycopy(data, 1 + Long.BYTES + Long.BYTES + Long.BYTES + Short.BYTES + Long.BYTES + 4, this.payload, 0, this.payload.length);
	}


	public final void serialize(){
		int size = 1 + Long.BYTES + Long.BYTES + Long.BYTES + Short.BYTES + Long.BYTES + 4 + this.payload.length;
		TDataParcer writer = new TDataParcer(size);
		writer.write_byte(this.type);
		writer.write_long(this.info.ptr);
		writer.write_long(this.info.prev);
		writer.write_long(this.info.next);
		writer.write_short(this.info.size);
		writer.write_long(this.info.length);
		writer.write_int(this.info.flags);
		this.data = writer.buf;
		// The payload is copied after the header into writer.buf, which was sized for both.
		System.arraycopy(payload, 0, data, 1 + Long.BYTES + Long.BYTES + Long.BYTES + Short.BYTES + Long.BYTES + 4, payload.length);
	}
}
