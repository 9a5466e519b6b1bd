/*
 * Turns an index name into an opened IndexHandle. It reads the catalog entry by name and returns
 * null if there is none. It then fetches the page accessor for the settings' rootId and opens the
 * handle on a head key built from byte 8, the entry's snapshot id and 0.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.index.IndexColumn;
import com.evnovo.kvs.index.IndexSettings;

public class IndexOpener {
	Datastore2 store;

	public IndexOpener(Datastore2 ds) {
		this.store = ds;
	}

	public IndexHandle open(String idxname) {
		IndexEntry reg = store.keyStore.toEntryByName(idxname);
		if (reg == null) {
			return null;
		}

		IndexColumn meta = reg.metaData;
		IndexSettings desc = reg.descriptor;
		PageAccessor accessor = store.tableStore.getBucket(desc.rootId);
		ByteLongIntKey headKey = new ByteLongIntKey((byte) 8, reg.snapshotId, 0);
		IndexHandle h = new IndexHandle(accessor, headKey);
		h.open(store, headKey, meta, desc);
		return h;
	}

}
