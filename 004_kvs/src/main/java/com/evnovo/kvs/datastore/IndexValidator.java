package com.evnovo.kvs.datastore;

import com.evnovo.kvs.ds.index.SimpleIndexController;
import com.evnovo.kvs.index.records.IndexSetRecord;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.KeyCursor;
import com.evnovo.kvs.store.Entity;

public class IndexValidator {

	/**
	 * Walks every key of the default index set and checks that each record's kind and key still
	 * exist. A missing entity or name id throws; a missing kind or key is logged and that record
	 * skipped.
	 */
	public void validateIndexes(Datastore2 ds) {

		SimpleIndexController cc = ds.indexStore.store;
		IndexQuery is = cc.indexSet.getDefault();
		KeyCursor cursor = is.scanAllKeys();
		while (cursor.hasNext()) {
			IdxKey key = (IdxKey) cursor.next();
			Entity ent = cc.findEntity(key, is);
			if (ent == null)
				throw new RuntimeException("(e == null)");
			Object o_name_id_1 = ent.get_key().get_name_id();
			if (o_name_id_1 == null)
				throw new RuntimeException("(o_name_id_1 == null)");
			IndexSetRecord irec = IndexSetRecord.fromEntity(ent);
			// The kind lookup is skipped for index type 2 and the key lookup for type 1; every
			// other type gets both checks.
			if (irec.indexType != 2) {
				Object rc = ds.rootTable.findEntityById(Long.valueOf(irec.kindId));
				if (rc == null) {
					System.err.println("error: missing kind_id: " + irec.kindId + ", skipping index_set_id: " + irec.indexSetId);
					continue;
				}
			}
			if (irec.indexType != 1) {
				Object rc2 = ds.kindIndex.findById(irec.keyId);
				if (rc2 == null) {
					System.err.println("error: missing key_id: " + irec.keyId + ", skipping index_set_id: " + irec.indexSetId);
					continue;
				}
			}
		}
	}
}
