/*
 * Copies every entity listed in the source store's default index into the destination datastore.
 * It then copies the id and name indexes through target and stores their root offsets. Each entity
 * record is read through the source root bucket and rewritten by OffsetRemapper, and the old
 * entity pointer is mapped to the new one in pointers. pointers and target are public fields that
 * must be set before copyAll.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.datastore.PointerTable;
import com.evnovo.kvs.ds.pointer.Record;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.IndexQuery;
import com.evnovo.kvs.cursor.KeyCursor;
import com.evnovo.kvs.store.Datastore;

public class EntityCopier {
	private Datastore2 srcDatastore;
	private Datastore2 dstDatastore;
	private PageAccessor srcOffsets;
	private PageAccessor dstOffsets;

	public PointerTable pointers;
	public CopyTarget target;

	public EntityCopier(Datastore src, Datastore dst) {
		srcDatastore = src.ds_controller;
		dstDatastore = dst.ds_controller;
		srcOffsets = srcDatastore.tableStore.getRootBucket();
		dstOffsets = dstDatastore.tableStore.getRootBucket();
	}

	public void copyAll() {
		long n = copyEntities();
		// The entity count is recorded as buckets; with no entities the index copy is skipped
		// entirely.
		target.stats.buckets = n;
		if (n == 0) {
			return;
		}

		// Both index copies run only after every entity has been copied.
		IndexQuery index_0_query = srcDatastore.queryStore.getIdIndex();
		IndexQuery index_1_query = srcDatastore.queryStore.getNameIndex();
		long index_0_offset = target.copyIndex(index_0_query);
		long index_1_offset = target.copyIndex(index_1_query);

		// the root offsets of both indexes are stored at fixed positions
		PageAccessor ro = dstDatastore.tableStore.getRootBucket();
		ro.pointerTable.putPointer(144L, index_0_offset);
		ro.pointerTable.putPointer(152L, index_1_offset);
	}

	private long copyEntities() {
		long n_entries = 0;
		KeyCursor store_key_cursor = srcDatastore.queryStore.store.indexSet.getDefault().scanAllKeys();
		while (store_key_cursor.hasNext()) {
			IdxKey key = (IdxKey) store_key_cursor.next();

			// Each index key's ptr_entity addresses an entity record in the source root bucket.
			copyEntity(key.ptr_entity);
			n_entries++;
		}
		return n_entries;
	}

	private void copyEntity(long entity_ptr) {
		long src_offset = srcOffsets.pointerTable.allocatePointer(entity_ptr);
		Record record = srcOffsets.datastore.readRecord(src_offset);

		long new_offset = OffsetRemapper.remapStatic(srcOffsets, dstOffsets, record);
		// remapStatic returns the offset of the written record. The value getPointer returns for
		// it in the destination is what pointers stores under the old entity pointer.
		long dst_offset = dstOffsets.pointerTable.getPointer(new_offset);
		pointers.putPointer(entity_ptr, dst_offset);
	}
}
