/*
 * Keeps a two-way mapping between property names and integer positions, held in two hash maps that
 * lookups read in either direction.
 */
package com.evnovo.kvs.index.set;

import com.evnovo.kvs.index.IndexColumn;

import java.util.HashMap;
import java.util.Map;

public class PropertyNameMap {

	private Map<String, Integer> nameToIndex = new HashMap<String, Integer>();
	private Map<Integer, String> indexToName = new HashMap<Integer, String>();
	
	public void load(IndexColumn[] properties) {
		throw new Error("Unresolved compilation problems: \n\tThe method is_header_name() is undefined for the type IndexData\n\tThe method get_property_name() is undefined for the type IndexData\n\tThe method get_property_name() is undefined for the type IndexData\n");
	}
	
	
	public int size() {
		return this.nameToIndex.size();
	}
	

	/**
	 * Returns -1 for an absent name, so callers must check before using the result as a position.
	 */
	public int indexOf(String name) {
		Integer index = nameToIndex.get(name);
		if (index != null) {
			return index.intValue();
		}
		return -1;
	}

	public String nameAt(int index) {
		return indexToName.get(index);
	}

	/**
	 * Fills the array in hash-map iteration order, not index order, looking each name up through
	 * indexToName by its stored index.
	 */
	public String[] names() {
		String[] names = new String[this.nameToIndex.size()];
		int x = 0;
		for (Map.Entry<String, Integer> entry : nameToIndex.entrySet()) {
			String key = entry.getKey();
			int value = entry.getValue();
			names[x++] = this.nameAt(value);
		}
		return names;
	}
}
