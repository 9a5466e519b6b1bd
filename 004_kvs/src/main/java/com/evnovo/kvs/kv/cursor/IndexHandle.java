/*
 * Opens one index tree and hands out cursors over it. open asks the datastore's keyAllocator for a
 * position for the head key. It then wires a TreeController to that allocator, the page accessor's
 * bucket table and a VKeyComparator. Finally it loads the tree at that position as of the
 * allocator controller's last commit timestamp. open must run before any other method, because
 * context stays null until then.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.btree.Node2;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.index.IndexColumn;
import com.evnovo.kvs.index.IndexSettings;
import com.evnovo.kvs.cursor.KeyCursor;
import com.evnovo.kvs.cursor.PageCursor;
import com.evnovo.kvs.cursor.SizedNodeDims;
import com.evnovo.kvs.cursor.TreeController;

public class IndexHandle {
	private PageAccessor pool;
	private final ByteLongIntKey rootRef;
	public TreeController context;

	public IndexHandle(PageAccessor pool, ByteLongIntKey rootRef) {
		this.pool = pool;
		this.rootRef = rootRef;
	}

	public void open(Datastore2 ds, ByteLongIntKey currentHead,
			IndexColumn header, IndexSettings config) {
		Long current = ds.keyAllocator.allocate(currentHead);
		this.initContext(ds, current, header, config);
	}

	private void initContext(Datastore2 ds, Long current,
			IndexColumn indexColumn, IndexSettings config) {
		SizedNodeDims sizes = new SizedNodeDims(config, 8);
		this.context = new TreeController(rootRef, sizes, indexColumn, config);
		this.context.storage = ds.keyAllocator;
		this.context.bucket = pool.bucketTable;
		VKeyComparator pageInfo = new VKeyComparator();
		this.context.pageInfo = pageInfo;
		long rootTimestamp = ds.keyAllocator.getController().lastCommitTs;

		this.context.loadAt(current, rootTimestamp);
	}

	/**
	 * Both iterators read through this same context, so they see the root that open loaded.
	 */
	public KeyCursor forwardIterator() {
		return new PageCursor(context);
	}

	public KeyCursor leafIterator() {
		return new LeafIterator(this);
	}

	public Node2 rootNode() {
		return context.currentNode();
	}

	public long rootTimestamp() {
		return context.rootTimestamp;
	}
}
