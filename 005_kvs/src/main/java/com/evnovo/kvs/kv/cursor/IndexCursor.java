/*
 * Cursor over one index's bucket that keeps the datastore and the index record key, and takes its
 * node layout from the index's PropertyDef.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.index.PropertyDef;
import com.evnovo.kvs.cursor.ConfiguredNodeLayout;

import java.io.IOException;

public final class IndexCursor extends com.evnovo.kvs.cursor.CursorBase {
	public ByteLongIntKey key;
	public Datastore2 dsController;

	public IndexCursor(Datastore2 dsController,
			final BucketContext bucketContext, PropertyDef meta,
			ByteLongIntKey key) throws IOException {
		super(bucketContext, meta);
		this.dsController = dsController;
		this.key = key;
		sizes = new ConfiguredNodeLayout(meta);

		// This resolves to the KeyComparator of this package, which compares keys by their VKey
		// names.
		this.comparator = new KeyComparator();
	}
}
