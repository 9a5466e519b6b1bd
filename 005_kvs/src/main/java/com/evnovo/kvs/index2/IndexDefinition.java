/*
 * Serves index lookups from a fixed name array and a PropDefArray: names resolve by their array
 * position, ids serve directly as slots, and offsets and entries come from the definitions.
 * totalSize always returns -1 and indexOfKeys always throws an Error.
 */
package com.evnovo.kvs.index2;

import com.evnovo.kvs.index.PropDefArray;
import com.evnovo.kvs.index.PropertyDef;

public final class IndexDefinition extends KeyIndex {

	private String[] names;

	private PropDefArray data;
	
	public IndexDefinition(String[] names, PropDefArray data) {
		this.names = names;
		this.data = data;
	}

	public final void setOffset(int id, long offset) {
		data.getDefAt(id).treeId = offset;
	}

	
	@Override
	public final long offsetOf(int id) {
		return data.getTreeIdAt(id);
	}

	@Override
	public final int count() {
		return data.defs.length;
	}

	@Override
	public final PropertyDef entryAt(int t) {
		return data.getDefAt(t);
	}
	
	@Override
	public final long totalSize() {
		return -1;
	}

	@Override
	public final int indexOf(String name) {
		int v = -1;
		String[] array = names;
		for(int i = 0; i < array.length; i++) {
			String n = array[i];
			if(name.equals(n)) {
				v = i;
				break;
			}
		}
		return v;
	}

	@Override
	public final String nameAt(int t) {
		// Throws ArrayIndexOutOfBoundsException outside 0..nameCount() - 1.
		return names[t];
	}
	
	@Override
	public final int nameCount() {
		return names.length;
	}
	
	@Override
	public final int slotOf(int id) {
		return id;
	}
	
	@Override
	public final int indexOfKeys(String[] keys) {
		throw new Error("Unresolved compilation problem: \n" + 
				"\tThe type IndexSetRoot must implement the inherited abstract method IndexSetAbstract.get_tree_id(String[])\n" + 
				"");
	}
}
