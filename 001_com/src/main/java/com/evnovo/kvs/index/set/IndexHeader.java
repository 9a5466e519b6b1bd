package com.evnovo.kvs.index.set;

import com.evnovo.kvs.index.IndexData;
import com.evnovo.kvs.index.IndexList;
import com.evnovo.kvs.index.PropertyNames;

public class IndexHeader implements IndexView, PropertyNames {

	// [pnid:name]
	private String[] names;
	public IndexList index;

	public IndexHeader(String[] names, IndexList indexes) {
		super();
		this.names = names;
		this.index = indexes;
	}

	@Override
	public String[] getNames() {
		return this.names;
	}

	public void setValueAt(int slot, long value) {
		this.index.setValueAt(slot, value);
	}

	public long valueAt(int slot) {
		return this.index.valueAt(slot);
	}

	public int size() {
		return this.index.size();
	}

	@Override
	public IndexData indexDataAt(int slot) {
		return this.index.indexDataAt(slot);
	}

	public long getValue() {
		return -1;
	}

	@Override
	public IndexData[] getIndexData() {
		throw new Error("Unresolved compilation problem: \n\tThe type IndexSetRoot must implement the inherited abstract method IndexSetAbstract.get_index_data()\n");
	}

	@Override
	public short pnidOf(String name) {
		short pnid = -1;
		String[] list = this.names;
		for (int i = 0; i < list.length; i++) {
			if (name.equals(list[i])) {
				pnid = (short) i;
				break;
			}
		}
		return pnid;
	}

	@Override
	public String nameAt(int pnid) {
		return names[pnid];
	}

	@Override
	public int slotOf(int position) {
		return position;
	}

	public int nameCount() {
		return this.names.length;
	}

}
