/*
 * Holds the store, key layout, node sizes and comparator, and builds a B-tree over them.
 * Subclasses must set the sizes and comparator before open. open wires a block reader and position
 * map into a new tree, installs the comparator, and opens the tree at the root pointer cached for
 * the given id. put, remove, delete and getNode all work through that tree, so open must come
 * first.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.index.PropertyDef;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.page.Node2;
import com.evnovo.kvs.trace.PositionMap;

import java.io.IOException;

public abstract class CursorBase {
	
	protected BucketContext store;
	public BTree tree;
	public PropertyDef layout;
	protected NodeLayout sizes;
	protected KeyComparator comparator;
	
	public CursorBase(BucketContext store, PropertyDef  layout) {
		this.store = store;
		this.layout = layout;
	}
	
	public final BucketContext getStore() { return store; }
	
	public final void open(Datastore2 owner, ByteLongIntKey id) throws IOException {
		Long rootPtr = owner.rvLog.getCachedTs(id);
		
		tree = new BTree(sizes, layout);
		BlockReader blockReader = new BlockReader(owner.rvLog, store.bucketStore, tree);
		tree.blockCache = blockReader;
		tree.target = new PositionMap(tree);
		// The tree orders its keys with the comparator the subclass chose.
		tree.nodeTypes = comparator;
		
		tree.open(rootPtr);
	}

	public final void put(AKey key) throws IOException {
		this.tree.getValue(key);
	}

	public final void remove(AKey key) throws IOException {
		this.tree.removeValue(key);
	}
	
	public final void delete(AKey key) throws IOException {
		this.tree.pageSource.root.put(key, null);
	}
	
	public final Node2 getNode() { 
		return this.tree.pageSource.root; 
	}
}
