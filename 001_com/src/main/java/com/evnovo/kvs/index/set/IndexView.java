package com.evnovo.kvs.index.set;

import com.evnovo.kvs.index.IndexData;

public interface IndexView {
	public void setValueAt(int slot, long value);
	public long valueAt(int slot);
	public int size();
	public IndexData indexDataAt(int slot);
	public long getValue();
	public IndexData[] getIndexData();
	public int slotOf(int position);
}
