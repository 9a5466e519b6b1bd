/*
 * Append-only int-keyed list with public entries. Duplicates are kept, and get scans from the
 * front, returning the earliest value for a key or null.
 */
package com.evnovo.kvs.copy;

import java.util.ArrayList;

public class IntValueList {
	private ArrayList<IntValueEntry> entries;
	{
		entries = new ArrayList<>();
	}

	public void put(int key, Object value) {
		IntValueEntry entry = new IntValueEntry(key, value);
		entries.add(entry);
	}

	public Object get(int key) {
		for (int i = 0; i < entries.size(); i++) {
			IntValueEntry current = entries.get(i);
			if (key == current.key) {
				return current.value;
			}
		}
		return null;
	}

	public static class IntValueEntry {
		public int key = -1;
		public Object value;

		public IntValueEntry(int key, Object value) {
			this.key = key;
			this.value = value;
		}
	}
}
