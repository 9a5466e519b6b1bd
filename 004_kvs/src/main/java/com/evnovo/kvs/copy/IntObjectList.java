/*
 * Int-keyed list with linear lookup. put appends without checking for duplicates, so get returns
 * the first value stored for a key, and null when the key is absent or its value is null.
 */
package com.evnovo.kvs.copy;

import java.util.ArrayList;

public class IntObjectList {
	private ArrayList<IntObjectEntry> entries;
	{
		entries = new ArrayList<>();
	}

	public void put(int key, Object value) {
		IntObjectEntry entry = new IntObjectEntry(key, value);
		entries.add(entry);
	}

	/**
	 * Scans from the front, so lookup time grows with the number of entries.
	 */
	public Object get(int key) {
		for (int i = 0; i < entries.size(); i++) {
			IntObjectEntry current = entries.get(i);
			if (key == current.key) {
				return current.value;
			}
		}
		return null;
	}

	private static class IntObjectEntry {
		public int key = -1;
		public Object value;

		public IntObjectEntry(int key, Object value) {
			this.key = key;
			this.value = value;
		}
	}
}
