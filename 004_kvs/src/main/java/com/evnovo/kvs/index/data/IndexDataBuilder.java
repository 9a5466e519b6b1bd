/*
 * Pairs a names array, where each name's array position is its pnid, with an IndexSet, and serves
 * both IndexMeta and NameRegistry from them. Slot reads, writes, sizes and columns go straight to
 * the IndexSet, while name lookups scan or index the names array.
 */
package com.evnovo.kvs.index.data;

import com.evnovo.kvs.index.IndexColumn;
import com.evnovo.kvs.index.IndexSet;
import com.evnovo.kvs.index.NameRegistry;
import com.evnovo.kvs.index.meta.IndexMeta;

public class IndexDataBuilder implements IndexMeta, NameRegistry {

	// [pnid:name]
	private String[] names;
	public IndexSet index;

	public IndexDataBuilder(String[] names, IndexSet indexes) {
		super();
		this.names = names;
		this.index = indexes;
	}

	@Override
	public String[] listNames() {
		return this.names;
	}

	public void setValue(int slot, long value) {
		this.index.setValue(slot, value);
	}

	public long idAt(int slot) {
		return this.index.getValue(slot);
	}

	public int getIndexesLength() {
		return this.index.getSize();
	}

	@Override
	public IndexColumn getColumn(int slot) {
		return this.index.entryAt(slot);
	}

	public long getId() {
		return -1;
	}

	@Override
	public IndexColumn[] getDefinitions() {
		throw new Error("Unresolved compilation problem: \n\tThe type IndexSetRoot must implement the inherited abstract method IndexSetAbstract.get_index_data()\n");
	}

	@Override
	public short lookupId(String name) {
		// Linear scan for the first equal name, whose position becomes the pnid; -1 means not
		// found. With names {"a","b"}, lookupId("b") returns 1. A null name throws, since equals
		// is called on it.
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
	public String lookupName(int pnid) {
		// No bounds check: a pnid outside 0..names.length-1 throws ArrayIndexOutOfBoundsException.
		return names[pnid];
	}

	@Override
	public int indexAt(int position) {
		// Identity mapping, unlike IndexDataHolder, which maps positions through the IndexSet's
		// tree ids.
		return position;
	}

	public int getColumnCount() {
		return this.names.length;
	}

}
