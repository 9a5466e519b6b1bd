/*
 * Runs one ancestor level of IndexUpdater's chain of TableOperations. Each method does its own
 * level's work and then calls the same method on parent, so levels run from the nearest ancestor
 * up to the root key. The write path calls reopen, create, initIndexes and save in that order, and
 * the removal path calls open, lock, initIndexes and applyKeys. Each step relies on fields set by
 * the step before it: keyRecord first, then pairSet and keySet, then the two UpsertIndex cursors.
 * Kind data comes from the chain's root EntityIndexer.
 */
package com.evnovo.kvs.ds.index2;

import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.EntityMeta;
import com.evnovo.kvs.ds.index.UpsertIndex;
import com.evnovo.kvs.index.IndexSetTable;
import com.evnovo.kvs.index.PropDefArray;
import com.evnovo.kvs.index.PropertyDef;
import com.evnovo.kvs.index.meta.IndexSetRecord;
import com.evnovo.kvs.index.meta.KeyRecord;
import com.evnovo.kvs.index2.IndexSetData;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.Key;

import java.io.IOException;

/**
 * The level of one ancestor key. Its primary index holds the descendants of the key that have the entity's kind
 * (an index set of the key and the kind, with the kind's trees); its secondary index holds all descendants of
 * the key (the key's own set, the key index only).
 */
public final class IndexedTable extends TableOperation {

	/**
	 * Field initializers run after super(owner, key) returns, so this reads context as the
	 * inherited field holds it at that point.
	 */
	private IndexSetTable indexSetTable = context.ancestorTable;

	/**
	 * Set by open or reopen; a null left by open means the key has no record, and
	 * IndexUpdater.updateIndexes then has nothing to remove.
	 */
	KeyRecord keyRecord;
	IndexSetData pairSet;
	IndexSetData keySet;
	public UpsertIndex primaryIndex;
	public UpsertIndex secondaryIndex;

	public IndexedTable(IndexUpdater owner, Key key) {
		super(owner, key);
	}

	/**
	 * Valid only after open or reopen has set keyRecord.
	 */
	@Override
	public final long getId() { return keyRecord.keyId; }

	private EntityIndexer kindLevel() {
		// The cast holds because IndexUpdater.buildChain always makes the chain's root an
		// EntityIndexer.
		return (EntityIndexer) owner.rootOperation;
	}

	@Override
	public final void open() throws DataStoreException {
		// Read only: unlike reopen, a missing record stays null and is not created.
		keyRecord = context.keyTable.findRecord(key.get_path());
		if (parent != null)
			parent.open();
	}

	@Override
	public final void reopen() throws DataStoreException {
		try {
			keyRecord = context.keyTable.findRecord(key.get_path());
			// A missing key gets a key entity inserted first, so create and the later steps always
			// have a keyId.
			if (keyRecord == null) {
				Entity keyEntity = context.indexTable.createKeyEntity(key.get_path());
				context.keyTable.table.insert(keyEntity);
				keyRecord = new KeyRecord(keyEntity);
			}
			if (parent != null)
				parent.reopen();
		} catch (IOException e) {
			throw new DataStoreException(e.getMessage(), e);
		}
	}

	@Override
	public final void create(Entity data) throws DataStoreException {
		EntityIndexer kind = kindLevel();
		long kindId = kind.getId();

		// The pair set belongs to this key and the kind; when none is stored, -1 makes the loader
		// build a new one.
		Entity pair = context.ancestorTable.findBySetKindType(keyRecord.keyId, kindId);
		long pairId = pair == null ? -1 : new IndexSetRecord(pair).indexSetId;
		// Built from the kind's defs with auto off, so entity property names outside those defs
		// are added only as EXCLUDED trees.
		pairSet = new IndexSetLoader(indexSetTable, data, new PropDefArray(kind.indexView.data.defs), false,
				keyRecord.keyId, (byte) 3).resolveIndexSet(pairId, kindId);

		// Empty defs, type 2 and table id -1; resolving from keyRecord.indexId means that -1 there
		// builds a new set.
		keySet = new IndexSetLoader(indexSetTable, new Entity(key), new PropDefArray(new PropertyDef[0]), false,
				keyRecord.keyId, (byte) 2).resolveIndexSet(keyRecord.indexId, -1L);
		// When the resolved set's length differs from the stored INDEX_ID, INDEX_ID is rewritten
		// and the key entity is inserted again; keyRecord is rebuilt so its fields show the new
		// value.
		if (keySet.length != keyRecord.indexId) {
			keyRecord.entity.set_property("INDEX_ID", Long.valueOf(keySet.length));
			context.keyTable.table.insert(keyRecord.entity);
			keyRecord = new KeyRecord(keyRecord.entity);
		}
		if (parent != null)
			parent.create(data);
	}

	@Override
	public final void initIndexes() throws DataStoreException {
		// Both cursors receive owner.externalStore, which is null outside a transaction.
		primaryIndex = context.pageTable.openKeyCursorAt(owner.externalStore, keyRecord, pairSet);
		secondaryIndex = context.pageTable.openKeyCursorAt(owner.externalStore, keyRecord, keySet);
		if (parent != null)
			parent.initIndexes();
	}

	@Override
	public final void save(Entity data) throws DataStoreException {
		try {
			// The index lists come from the kind level's keyTuple, not from data.
			EntityMeta m = kindLevel().keyTuple;
			primaryIndex.updateKeys(m.autoIndex, m.indexes, m.propertyIndexes, m.properties);
			// The secondary index gets only the first entry of each list, which is the key index
			// entry.
			secondaryIndex.updateKeys(m.autoIndex, first(m.indexes), first(m.propertyIndexes), m.properties);
			if (parent != null)
				parent.save(data);
		} catch (IOException e) {
			throw new DataStoreException(e.getMessage(), e);
		}
	}

	@Override
	public final void lock() throws DataStoreException {
		Entity pair = context.ancestorTable.findBySetKindType(keyRecord.keyId, kindLevel().getId());
		// Both sets are reloaded only when the pair and the key set both exist. Otherwise pairSet
		// and keySet keep their values, which are null on a fresh chain, and
		// IndexUpdater.updateIndexes then returns without removing anything.
		if (pair != null && keyRecord.indexId != -1) {
			pairSet = context.ancestorTable.loadIndexes(new IndexSetRecord(pair).indexSetId);
			keySet = context.ancestorTable.loadIndexes(keyRecord.indexId);
		}
		if (parent != null)
			parent.lock();
	}

	@Override
	public final void applyKeys(IdxKey[] keys) throws DataStoreException {
		try {
			// Mirrors save: every key is removed from the primary index, and only the key index
			// entry from the secondary.
			primaryIndex.removeKeys(keys);
			secondaryIndex.removeKeys(first(keys));
			if (parent != null)
				parent.applyKeys(keys);
		} catch (IOException e) {
			throw new DataStoreException(e.getMessage(), e);
		}
	}

	/** the key index entry only: the key's own set has that one tree */
	private static IdxKey[] first(IdxKey[] keys) {
		// A null list passes through; a non-null list needs at least one key, or keys[0] throws.
		return keys == null ? null : new IdxKey[] { keys[0] };
	}
}
