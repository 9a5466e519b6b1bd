/*
 * Slot-based access to an index set's values, columns, definitions and id, implemented by
 * IndexDataHolder and IndexDataBuilder.
 */
package com.evnovo.kvs.index.meta;

import com.evnovo.kvs.index.IndexColumn;

public interface IndexMeta {
	public void setValue(int slot, long value);
	public long idAt(int slot);
	public int getIndexesLength();
	public IndexColumn getColumn(int slot);
	public long getId();
	public IndexColumn[] getDefinitions();
	public int indexAt(int position);
}
