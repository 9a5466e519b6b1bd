/*
 * Lookup contract for a set of property definitions, mapping ids and names to entries, slots and
 * tree offsets, plus a total size.
 */
package com.evnovo.kvs.index2;

import com.evnovo.kvs.index.PropertyDef;

import java.io.IOException;

public abstract class KeyIndex {

	public abstract long offsetOf(int id);

	public abstract int count();
	
	public abstract PropertyDef entryAt(int t);
	
	public abstract long totalSize() throws IOException;
	
	public abstract int indexOf(String name);

	public abstract int indexOfKeys(String[] keys);
	
	public abstract int slotOf(int id);
	
	public abstract String nameAt(int t);
	
	public abstract int nameCount();
}
