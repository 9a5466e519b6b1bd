/*
 * Specialises the cursor base for an index. The constructor picks the default node layout,
 * resolves the index columns and builds a comparator over them, so the tree opened later orders
 * keys by column values. open builds the tree as CursorBase.open does, but loads the root at the
 * cached pointer together with the last committed timestamp. Both factory methods return an
 * unbounded ScanCursor over that tree.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.index.IndexBase;
import com.evnovo.kvs.index.PropertyDef;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.trace.PositionMap;

import java.io.IOException;

public final class IndexCursor extends CursorBase {

	public IndexBase indexDescriptor;
	public IndexColumns keyColumns;


	public IndexCursor(IndexBase idx, BucketContext store, PropertyDef layout) throws IOException {
		super(store, layout);
		indexDescriptor = idx;
		sizes = new DefaultNodeLayout();
		keyColumns = new IndexColumns(store, idx.indexSet, layout.index);
		comparator = new IndexKeyComparator(keyColumns);
	}

    /**
     * Takes effect from the next comparison, because the comparator reads the flag on each call.
     */
    public final void enableLazy() { keyColumns.lazy = true; }

	public final void open(ByteLongIntKey id) throws IOException {
		Long rootPtr = indexDescriptor.getStore().rvLog.getCachedTs(id);
		
		Datastore2 owner = indexDescriptor.getStore();
		tree = new BTree(sizes, layout);
		BlockReader blockReader = new BlockReader(owner.rvLog, store.bucketStore, tree);
		tree.blockCache = blockReader;
		tree.target = new PositionMap(tree);
		tree.nodeTypes = comparator;
		long bid = indexDescriptor.getStore().rvLog.controller.lastCommitTs;
		tree.loadRoot(rootPtr, Long.valueOf(bid));
	}
	
	public final void fillKey(IdxKey idx_key) throws IOException {
		keyColumns.fillKey(idx_key); 
	}
	
	public final Cursor newCursor() {
		return new ScanCursor(this); 
	}
	
	public final Cursor newScanCursor() {
		return new ScanCursor(this);
	}

}
