/*
 * Stands for one ancestor key in the chain of levels built for an entity key; each hook does its
 * own work and then passes the same call to next, so a call on the head reaches every ancestor in
 * order. On a put, begin finds or creates the key entity and caches its KeyRecord, write loads the
 * index set and makes sure the record has an index id, bindStores opens a writer and a reader
 * table, and remove applies the head's prepared record to both. Several steps read the head
 * through owner, so the head must have finished the same stage first.
 */
package com.evnovo.kvs.ds.index2;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.IndexRecord;
import com.evnovo.kvs.ds.index.IndexController;
import com.evnovo.kvs.ds.index.TableOpener;
import com.evnovo.kvs.index.IndexRegistry;
import com.evnovo.kvs.index.IndexSetManager;
import com.evnovo.kvs.index.KeyTable;
import com.evnovo.kvs.index.NameList;
import com.evnovo.kvs.index.records.KeyRecord;
import com.evnovo.kvs.index.data.IndexDataHolder;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.Key;

public class IndexLevel extends Level{

	private IndexRegistry names;
	private KeyTable keyCache;
	private TableOpener store;
	private IndexSetManager indexSets;
	/**
	 * Stays null until loadIndex or createIndex finds or creates the key entity;
	 * LevelChain.allLevelsReady tests it for null, and getVersion and ensureIndexId read it
	 * directly.
	 */
	KeyRecord state;
	private Entity entity;
	private IndexDataHolder lastIndex;
	public IndexController writeIndex;
	public IndexController readIndex;

	public IndexLevel(LevelChain owner, Key key) {
		super(owner, key);
		Datastore2 datastore = owner.context;
		keyCache = datastore.kindIndex;
		indexSets = datastore.indexStore;
		names = datastore.lookupTable;
		store = datastore.kindRegistry;
	}
	
	@Override
	public long getVersion() {
		return state.keyId;
	}

	@Override
	public void open() {
		loadIndex();
		if (next != null)
			next.open();
	}
	
	@Override
	public void begin() {
		createIndex();
		if (next != null)
			next.begin();
	}

	@Override
	public void write(Entity entity) {
		buildIndexSet();
		ensureIndexId();
		if (next != null)
			next.write(entity);
	}
	
	@Override
	public void bindStores() {
		openWriter();
		openReader();
		if( next!= null ) next.bindStores();
	}

	@Override
	public void remove(Entity entity) {
		IndexRecord indexRecord = owner.getRecord();
		writeIndex.applyChange(indexRecord);
		readIndex.updateKey(indexRecord);
		if (next != null)
			next.remove(entity);
	}
	
	@Override
	public void initialize() {
		long ownerVersion = owner.currentLevel.getVersion();
		long version = this.getVersion();
		// The index set is looked up by this key's id paired with the head's version, which is the
		// kind table id.
		lastIndex = indexSets.loadByKey(version, ownerVersion, (byte) 3);	
		
		if (next != null)
			next.initialize();
	}
	
	@Override
	public void updateIndex(IdxKey[] keys) {
		writeIndex.indexSet.updateIndex(keys);
		// The writer's index set takes every key, but only the first key of the array is removed
		// from the reader table.
		readIndex.removeKey(keys[0]);
		if( next != null ){
			next.updateIndex(keys);
		}
	}

	@Override
	public void commit() {
		System.out.println("commit 111, update ancestor");
		writeIndex.flush();
		readIndex.flush();
		if (next != null)
			next.commit();
	}
	
	private void loadIndex() {
		String kind = owner.currentLevel.key.get_kind();
		String name = key.get_path();
		entity = keyCache.findByName(name);
		if (entity != null) {
			state = KeyRecord.fromEntity(entity);
		}
	}
	
	private void createIndex() {
		String kind = owner.currentLevel.key.get_kind();
		String name = key.get_path();
		entity = keyCache.findByName(name);
		if (entity == null) {
			entity = names.createKeyEntity(kind, name);
		}
		state = KeyRecord.fromEntity(entity);
	}

	private void buildIndexSet() {
		IndexDataHolder indexSet = owner.getIndexSet();
		IndexSetLoader loader = new IndexSetLoader(indexSets, indexSet);
		long ownerVersion = owner.currentLevel.getVersion();
		long version = this.getVersion();
		lastIndex = loader.loadIndexSet(version, ownerVersion);
	}
	
	private void ensureIndexId() {
		IndexSetAllocator allocator = new IndexSetAllocator(indexSets);
		long version = state.keyId;
		long prefId = state.indexId;
		long indexId = allocator.ensureIndexSet(version, prefId);
		// A result of -1 means the allocator gave no index set, so the put stops before any table
		// is opened.
		if (indexId == -1) {
			throw new RuntimeException("open table, index_set_id == -1");
		}
		// When the allocator returns a different id, INDEX_ID is saved back and state is rebuilt,
		// so bindStores and getVersion see the new record; an unchanged id skips the save.
		boolean hasChanged = (prefId != indexId);
		if (hasChanged) {
			entity.set_property("INDEX_ID", indexId);
			keyCache.save(entity);
			state = KeyRecord.fromEntity(entity);
		}
	}
	
	private void openWriter() {
		NameList names = owner.getNames();
		// The writer is built from state, the index set loaded in write and the head's name list,
		// so write must run before bindStores.
		writeIndex = store.createTableForKey(owner.tracker, state, lastIndex, names );
	}
	
	private void openReader() {
		readIndex = store.openTableByRecord(owner.tracker, state );
	}

}
