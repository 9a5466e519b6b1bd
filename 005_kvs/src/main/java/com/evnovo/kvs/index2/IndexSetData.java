/*
 * Serves index lookups from a PropDefArray, with a NameIdTable filled once in the constructor.
 * That table holds only single-name definitions other than NAME_ID, so nameCount may be smaller
 * than count and indexOf misses multi-name definitions.
 */
package com.evnovo.kvs.index2;

import com.evnovo.kvs.index.PropDefArray;
import com.evnovo.kvs.index.PropertyDef;

import java.util.Arrays;

public final class IndexSetData extends KeyIndex {

	public PropDefArray data;

	NameIdTable names = new NameIdTable();

	public long length;
	
	// ---------- SETUP ----------
	
	public IndexSetData(long len, PropDefArray def) {
		this.length = len;
		this.data = def;
	
		names.load(def.defs);
	}
	
	/**
	 * Only single-property definitions reserve a name, so a name used only in a multi-name
	 * definition counts as free.
	 */
	public final boolean isNameFree(String nname) {
		PropertyDef[] defs = data.defs;
		for(int i = 0; i < defs.length; i++) {
			PropertyDef def = defs[i];
			if(def.isSingleProperty()) {
				if(nname.equals(def.names[0])) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public final int indexOf(String name) {
		return names.idOf(name);
	}
	
	@Override
	public final int indexOfKeys(String[] keys) {
		// Names must match in order and length; the result is the definition's index field, not
		// its array position.
		PropertyDef[] defs = data.defs;
		for(int i = 0; i < defs.length; i++) {
			PropertyDef def = defs[i];
			if(Arrays.equals(def.names, keys)) {
				return defs[i].index;
			}
		}
		return -1;
	}
	
	@Override
	public final String nameAt(int t) {
		return data.getDefAt(t).names[0];
	}
	
	@Override
	public final int nameCount() {
		return names.size();
	}
	
	@Override
	public final long totalSize() {
		return length;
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
		return data.defs[t];
	}
	
	@Override
	public final int slotOf(int id) {
		return data.indexOf(id);
	}

	public final String[] allNames() {
		return names.names();
	}
}
