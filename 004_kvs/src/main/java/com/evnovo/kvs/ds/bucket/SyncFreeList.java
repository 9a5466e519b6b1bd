/*
 * Wraps a FreeList so that each call holds the wrapped list's monitor for its whole duration.
 */
package com.evnovo.kvs.ds.bucket;

import com.evnovo.kvs.cursor.Lookup;

public class SyncFreeList {

	public FreeList list;

	public SyncFreeList(FreeList list) {
		this.list = list;
	}


	/**
	 * The lock covers the block read and the head update, so two threads cannot pop the same head.
	 */
	public long allocate(Lookup device, int nodeSize) {
		synchronized (list) {
			return list.allocate(device, nodeSize);
		}
	}

	public long head(int nodeSize) {
		synchronized (list) {
			return list.head(nodeSize);
		}
	}

	public void markUsed(int nodeSize) {
		synchronized (list) {
			list.markUsed(nodeSize);
		}
	}

	public long peekHead(int nodeSize) {
		synchronized (list) {
			return list.peekHead(nodeSize);
		}
	}

	public void setHead(int nodeSize, long offset) {
		synchronized (list) {
			list.setHead(nodeSize, offset);
		}
	}

	public void flush() {
		synchronized (list) {
			list.flush();
		}
	}
}
