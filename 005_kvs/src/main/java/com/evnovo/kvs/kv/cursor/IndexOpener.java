/*
 * Opens a stored index by name. It finds the IndexEntry, takes the bucket context keyed by the
 * entry's meta.rootId, builds the record key from the entry id, and returns an opened IndexCursor.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.index.PropertyDef;
import com.evnovo.kvs.kv.KvException;

import java.io.IOException;

public final class IndexOpener {

	Datastore2 dsController;

	public IndexOpener(Datastore2 dsController2) {
		this.dsController = dsController2;
	}

	public final IndexCursor openIndex(String idx_name) throws KvException {

		try {

			IndexEntry entry;

			if ((entry = dsController.indexContext.toKeyValue(idx_name)) == null) {
				// An unknown name gives null rather than an exception; IndexManager turns that
				// null into a KvException.
				return null;
			}

			PropertyDef meta = entry.meta;

			BucketContext ctx = dsController.contextManager.buckets
					.get(meta.rootId);
			ByteLongIntKey key = new ByteLongIntKey((byte) 8,
					entry.id, 0);
			IndexCursor c = new IndexCursor(dsController, ctx, meta, key);
			c.open(dsController, key);
			return c;
		} catch (DataStoreException e) {
			// Datastore and I/O failures both become KvException, carrying the original message
			// and cause.
			throw new KvException(e.getMessage(), e.getCause());
		} catch (IOException e) {
			throw new KvException(e.getMessage(), e.getCause());
		}
	}
}
