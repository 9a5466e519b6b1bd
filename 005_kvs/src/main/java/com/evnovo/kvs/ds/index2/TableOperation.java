package com.evnovo.kvs.ds.index2;

import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.Key;

/**
 * One level of an entity write: the kind table (EntityIndexer) or the index of one ancestor key (IndexedTable).
 * Every step runs on this level and then on its parent.
 */
public abstract class TableOperation {

	protected IndexUpdater owner;
	protected Datastore2 context;
	protected Key key;
	public TableOperation parent;

	public TableOperation(IndexUpdater owner, Key key) {
		this.owner = owner;
		this.context = owner.context;
		this.key = key;
	}

	/** id of this level's table record */
	public abstract long getId();

	/** loads the level's record, if it exists */
	public abstract void open() throws DataStoreException;

	/** loads the level's record, creating it if missing */
	public abstract void reopen() throws DataStoreException;

	/** finds or builds the index set that holds the entity's properties */
	public abstract void create(Entity data) throws DataStoreException;

	/** opens the index writers */
	public abstract void initIndexes() throws DataStoreException;

	/** writes the entity and its index keys */
	public abstract void save(Entity data) throws DataStoreException;

	/** loads the stored index sets (no entity given) */
	public abstract void lock() throws DataStoreException;

	/** removes the given index keys */
	public abstract void applyKeys(IdxKey[] keys) throws DataStoreException;
}
