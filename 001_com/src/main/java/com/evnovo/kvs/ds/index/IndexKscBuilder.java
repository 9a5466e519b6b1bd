package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.ksc.IndexCursor;
import com.evnovo.kvs.ksc.Tree;
import com.evnovo.kvs.index.IndexData;

/**
 * Builds one cursor per index position for a SingleIndexHandler. The returned array always has the
 * spec's size.
 */
public class IndexKscBuilder {
	
	SingleIndexHandler handler;
	
	public IndexKscBuilder(SingleIndexHandler handler) {
		this.handler = handler;
	}
	
	public IndexCursor[] buildIndexes(IndexContext context) {
		// Create a cursor for each index
		int x = 0;
		final IndexCursor[] indexes = new IndexCursor[context.indexSpec.size()];
		while (x < indexes.length) {
			// If this index is excluded, then its cursor obj will
			// have a null value
			if (context.isIndexed(x)) {
				indexes[x] = buildIndex(x, context);
			}
			x++;
		}
		return indexes;
	}
	
	private IndexCursor buildIndex(int x, IndexContext context) {
		// Create an index for this column instance
		final IndexData id = context.getIndexEntry(x);
		// The handler supplies the tree's MetaRecord, holding its state, its entity pointer and
		// the index id.
		final Tree tree = IndexTreeFactory.create(context, handler.getIndexState(x), id);
		final IndexCursor cursor = new IndexCursor(context, tree);
		cursor.prepare();
		return cursor;
	}
}
