/*
 * Ties an index set id to an IndexSet and serves IndexMeta from it: getDefinitions returns the
 * set's indexes array, slot calls go to the IndexSet, and getId returns the id given at
 * construction.
 */
package com.evnovo.kvs.index.data;

import com.evnovo.kvs.index.IndexColumn;
import com.evnovo.kvs.index.IndexSet;
import com.evnovo.kvs.index.meta.IndexMeta;

public class IndexDataHolder implements IndexMeta {

	public static final int NO_FIELD = 1;

	public long indexSetId;

	public IndexSet columns;

	public IndexColumn[] indexData;

	public int maxTreeId = -1;

	public IndexDataHolder(long indexSetId, IndexSet columns) {
		super();
		this.indexSetId = indexSetId;
		this.columns = columns;
	}
	
	@Override
	public IndexColumn[] getDefinitions() {
		return this.columns.indexes;
	}

	public long getId() {
		return indexSetId;
	}

	public void setValue(int slot, long value) {
		columns.setValue(slot, value);
	}

	public long idAt(int slot) {
		return this.columns.getValue(slot);
	}

	public int getIndexesLength() {
		return this.columns.getSize();
	}
	
	public IndexColumn getColumn(int slot) {
		return columns.entryAt(slot);
	}

	/**
	 * Goes through the IndexSet's tree id lookup instead of returning position as is.
	 */
	public int indexAt(int position) {
		return this.columns.indexOfTreeId(position);
	}

}
