package com.evnovo.kvs.index.set;

import com.evnovo.kvs.index.IndexData;
import com.evnovo.kvs.index.IndexList;

public class IndexTableData implements IndexView {

	public static final int NO_FIELD = 1;

	public long value;

	public IndexList index;

	public IndexData[] indexData;

	public int position = -1;

	public IndexTableData(long value, IndexList index) {
		super();
		this.value = value;
		this.index = index;
	}
	
	@Override
	public IndexData[] getIndexData() {
		return this.index.indexData;
	}

	public long getValue() {
		return value;
	}

	public void setValueAt(int slot, long value) {
		index.setValueAt(slot, value);
	}

	public long valueAt(int slot) {
		return this.index.valueAt(slot);
	}

	public int size() {
		return this.index.size();
	}
	
	public IndexData indexDataAt(int slot) {
		return index.indexDataFor(slot);
	}

	public int slotOf(int position) {
		return this.index.slotOf(position);
	}

}
