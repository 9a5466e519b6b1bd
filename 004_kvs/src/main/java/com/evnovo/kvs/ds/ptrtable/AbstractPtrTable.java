/*
 * Declares the contract shared by the pointer tables: allocate, read and overwrite long values by
 * byte offset in a DataFile, optionally with a companion key, plus size, dump, flush and storage
 * access.
 */
package com.evnovo.kvs.ds.ptrtable;

import com.evnovo.kvs.storage.DataFile;

public abstract class AbstractPtrTable {

	abstract public void writeValue(long ptr, long value);

	abstract public long allocate(long value);

	abstract public long[] readPair(long ptr);

	abstract public long allocatePair(long value, long ckey);

	abstract public long readValue(long ptr);

	abstract public long size();

	abstract public void dump();

	abstract public void flush();

	abstract public String getStorageName();

	abstract public DataFile getStorage();

}
