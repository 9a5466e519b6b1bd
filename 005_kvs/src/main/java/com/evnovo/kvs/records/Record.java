/*
 * Base record: a type code plus its serialized bytes, which subclasses fill in serialize and read
 * back in deserialize.
 */
package com.evnovo.kvs.records;

import java.io.IOException;

public abstract class Record
{
	public byte type;
	public byte[] data;

	protected abstract void serialize() throws IOException;
	protected abstract void deserialize() throws IOException;
}
