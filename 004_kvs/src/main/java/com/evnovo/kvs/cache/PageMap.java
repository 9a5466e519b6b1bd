/*
 * Map of page entries keyed by block position, so a later put at the same position replaces the
 * earlier entry and its type. getPage returns the entry's node, which is null both for unknown
 * positions and for entries stored without a node.
 */
package com.evnovo.kvs.cache;

import com.evnovo.kvs.btree.Node2;
import com.evnovo.kvs.cursor.TreeController;

import java.util.HashMap;

public class PageMap {
	public HashMap<Long, PageEntry> entries;
	public TreeController datastore;

	{
		entries = new HashMap<>();
	}

	public PageMap(TreeController datastore) {
		this.datastore = datastore;
	}

	public void clear() {
		entries.clear();
	}

	public void put(int type, Node2 node) {
		putPage(type, node.blockPtr, node);
	}

	public void putPage(int type, long position, Node2 node) {
		// A fresh entry is built on every call, even when the position is already present.
		PageEntry entry = new PageEntry(type, position, node);
		entries.put(position, entry);
	}

	public Node2 getPage(long position) {
		PageEntry entry = entries.get(position);
		if (entry != null) return entry.node;
		return null;
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	public int size() {
		return entries.size();
	}

	/**
	 * Entries print in HashMap iteration order, which is unspecified.
	 */
	public void printAll() {
		entries.forEach((k, v) -> {
			System.out.println(v);
		});
	}
}
