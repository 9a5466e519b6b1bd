/*
 * Entry point for reading one index: it holds the index context and a TreeController, positions
 * the tree at the latest committed entry, and hands out cursors over it. Key loading and lazy mode
 * go to the controller's indexer, so every cursor from this query shares that setting. Direction 0
 * creates forward cursors and 1 backward ones; any other value returns null.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.block2.LongPairKey;
import com.evnovo.kvs.block2.StorageAccess;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.ds.index.IndexContext;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;

import java.util.ArrayList;

public class IndexQuery extends AbstractQuery {

	public IndexContext store;

	public IndexQuery(IndexContext store, TreeController context) {
		this.store = store;
		this.context = context;
	}

	public int getIndex() {
		return this.context.header.treeId;
	}

	public PageAccessor getPageSource() {
		return store.getPartition();
	}

	/**
	 * Both seek methods read the entry at the last commit timestamp; seekFirst loads it with
	 * loadAt and seekLast with load.
	 */
	public void seekFirst() {
		StorageAccess storage = context.storage;
		long ptr = storage.getController().lastCommitTs;
		Long lProperId = storage.getEntryAt(context.pager, ptr);
		context.loadAt(lProperId, ptr);
	}

	public void seekLast() {
		StorageAccess storage = context.storage;
		long ptr = storage.getController().lastCommitTs;
		Long lProperId = storage.getEntryAt(context.pager, ptr);
		context.load(lProperId, ptr);
	}

	public void setLazyValues(boolean lazyValues) {
		this.context.indexer.lazyValues = lazyValues;
	}

	public void loadKey(IdxKey key) {
		this.context.indexer.loadKey(key);
	}

	/**
	 * Passes no tipped keys, so the range alone decides where the cursor starts and stops.
	 */
	public KeyCursor createCursor(int direction, KeyRange range) {
		KeyCursor cursor = null;
		if (direction == 0) {
			cursor = new ForwardCursor(this, null, range);
		}
		if (direction == 1) {
			cursor = new BackwardCursor(this, null, range);
		}
		return cursor;
	}

	public KeyCursor createCursor(int direction) {
		KeyCursor cursor = null;
		if (direction == 0) {
			cursor = new ForwardCursor(this);
		}
		if (direction == 1) {
			cursor = new BackwardCursor(this);
		}
		return cursor;
	}

	/**
	 * Both scans return a PageCursor built on the controller, with no range or direction.
	 */
	public KeyCursor scanAll() {
		return new PageCursor(context);
	}

	public KeyCursor scanAllKeys() {
		return new PageCursor(context);
	}

	/**
	 * Cursors built from a key list get no range, so their iterator has no end key unless it sets
	 * one.
	 */
	public KeyCursor createCursor(int direction, ArrayList<LongPairKey> list) {
		KeyCursor cursor = null;
		if (direction == 0) {
			cursor = new ForwardCursor(this, list);
		}
		if (direction == 1) {
			cursor = new BackwardCursor(this, list);
		}
		return cursor;
	}

	/**
	 * Formatting and dumping are done by a new TreeDumper for each call.
	 */
	public String describeKeys(ArrayList<AKey> keyList) {
		return new TreeDumper(this).formatKeys(keyList);
	}

	public String describeKey(AKey nextKey) {
		return new TreeDumper(this).formatKey(nextKey);
	}

	public void printIndex() {
		String dump = new TreeDumper(this).dump();
		System.out.println(dump);
	}

}
