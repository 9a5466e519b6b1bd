package com.evnovo.kvs.ds.index2;

import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.index.UpsertIndex;
import com.evnovo.kvs.index.IdxKeys;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.trace.ObjectMap;
import com.evnovo.kvs.trace.SnapshotMap;

import java.io.IOException;

/**
 * The entity write path: a chain of table operations, the kind table first (EntityIndexer), then one IndexedTable
 * per ancestor key. Alone it commits each write to the redo log; inside a transaction the changed trees are kept
 * in the transaction's snapshot and committed with it.
 */
public final class IndexUpdater {

	Datastore2 context;
	public ObjectMap externalStore;
	public TableOperation rootOperation;

	public IndexUpdater(Datastore2 context) {
		this.context = context;
	}

	public IndexUpdater(Datastore2 context, SnapshotMap externalStore) {
		this.context = context;
		this.externalStore = externalStore;
	}

	/** inserts the entity, or updates the stored entity with the same key */
	public void saveEntity(Entity entity) throws IOException, DataStoreException {
		synchronized (Datastore2.commitLock) {
			buildChain(entity.get_key());
			rootOperation.reopen();
			rootOperation.create(entity);
			rootOperation.initIndexes();
			rootOperation.save(entity);
			if (externalStore == null) {
				context.rvLog.commit(rootOperation);
			}
		}
	}

	/** removes the entity with this key from every index it is in; a missing entity is left alone */
	public void updateIndexes(Key key) throws IOException, DataStoreException {
		synchronized (Datastore2.commitLock) {
			buildChain(key);
			rootOperation.open();
			EntityIndexer kind = (EntityIndexer) rootOperation;
			if (kind.kindInfo == null) {
				return;
			}
			for (TableOperation op = kind.parent; op != null; op = op.parent) {
				if (((IndexedTable) op).keyRecord == null) {
					return;
				}
			}
			rootOperation.lock();
			for (TableOperation op = kind.parent; op != null; op = op.parent) {
				if (((IndexedTable) op).pairSet == null) {
					return;
				}
			}
			rootOperation.initIndexes();

			UpsertIndex index = kind.indexWriter;
			IdxKey k = IdxKeys.fromKey(key);
			Entity stored = index.lookup(k, index.getCurrent());
			if (stored == null) {
				return;
			}
			rootOperation.applyKeys(index.controller.computeKeys(stored, k.ptr_entity));
			if (externalStore == null) {
				context.rvLog.commit(rootOperation);
			}
		}
	}

	private void buildChain(Key key) {
		rootOperation = new EntityIndexer(this, key);
		TableOperation level = rootOperation;
		for (Key k = key.get_parent(); k != null; k = k.get_parent()) {
			level.parent = new IndexedTable(this, k);
			level = level.parent;
		}
	}
}
