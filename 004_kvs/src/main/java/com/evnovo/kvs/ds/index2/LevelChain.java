/*
 * Runs a put or a lookup for one key by building a chain whose head is a KindLevel for the key,
 * followed by an IndexLevel for each ancestor, and then calling the chain's hooks in a fixed order
 * under a datastore-wide lock. Each hook runs at the head and is passed down, so every level
 * finishes one stage before any level starts the next. IndexLevel reads the head's name list,
 * index set and prepared record through getNames, getIndexSet and getRecord. Unless autoCommit is
 * set, the chain is passed to keyAllocator.register once the work is done.
 */
package com.evnovo.kvs.ds.index2;

import com.evnovo.kvs.cache.Registry;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.IndexRecord;
import com.evnovo.kvs.ds.stats.PrepareStats;
import com.evnovo.kvs.index.IndexSet;
import com.evnovo.kvs.index.NameList;
import com.evnovo.kvs.index.data.IndexDataHolder;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.KeyFactory;

public class LevelChain {
	public Level currentLevel;
	private KindLevel kindLevel;
	Datastore2 context;
	boolean autoCommit = false;
	Registry tracker;
	public static Key defaultKey = KeyFactory.create_key("z");
	
	public LevelChain(Datastore2 context) {
		this.context = context;
	}
	
	public LevelChain(Datastore2 datastore2, boolean autoCommit, Registry tracker) {
		this.context = datastore2;
		this.autoCommit = autoCommit;
		this.tracker = tracker;
	}
	
	@SuppressWarnings("static-access")
	public void put( Entity entity ) {
		Key key = entity.get_key();
		// The lock is static on Datastore2, so only one put or lookup builds and writes levels at
		// a time, across every chain.
		synchronized( Datastore2.lock ) {
			buildChain(key); // create chain of levels for key and its ancestors
			long time1 = System.nanoTime();
			currentLevel.begin(); // load each level, create it if missing
			long time2 = System.nanoTime();
			PrepareStats.prepare1Time += (time2-time1);
			currentLevel.write(entity); // register property names, rebuild index sets
			long time3 = System.nanoTime();
			PrepareStats.prepare2Time += (time3-time2);
			currentLevel.bindStores(); // open index tables of all levels
			long time4 = System.nanoTime();
			PrepareStats.prepare3Time += (time4-time3);
			currentLevel.remove(entity); // iterate all index levels, insert into index levels
			long time5 = System.nanoTime();
			PrepareStats.insertTime += (time5-time4);
			if( ! autoCommit ) {
				context.keyAllocator.register( currentLevel );
			}
			long time6 = System.nanoTime();
			PrepareStats.commitTime += (time6-time5);
		}
	}

	public void lookup( Key key ){
		synchronized( Datastore2.lock ) {
			buildChain( key); 
			// create chain of levels for key and its ancestors
			kindLevel = (KindLevel) currentLevel;
			currentLevel.open(); 
			// load existing levels, do not create
			if( ! allLevelsReady() ) return;
			currentLevel.initialize(); 
			// load names and index sets of all levels
			currentLevel.bindStores();
			
			IdxKey[] records = kindLevel.findKeys(key);
			// A null result means no keys were found, and the lookup ends without updating or
			// registering.
			if( records == null ) return; 
			
			currentLevel.updateIndex( records );
			if( ! autoCommit ) {
				context.keyAllocator.register( currentLevel );
			}
		}
	}
	
	private boolean allLevelsReady(){
		KindLevel kind = (KindLevel)currentLevel;
		if( kind.kindState == null ) return false;
		IndexLevel index = (IndexLevel) kind.next;
		while (index!=null){
			if( index.state == null ) return false;
			index = (IndexLevel) index.next;
		}
		return true;
	}
	
	/**
	 * Example: for a key with parent P whose parent is G, the chain is KindLevel(key), then
	 * IndexLevel(P), then IndexLevel(G).
	 */
	private void buildChain(Key key) {
			currentLevel = new KindLevel( this, key);
			Key key2 = key.get_parent();
			Level level = currentLevel;
			while( key2 != null ) {
				level.next = new IndexLevel(this, key2);
				key2 = key2.get_parent();
				level = level.next;
			}
	}
	
	private IndexSet createIndexHandle() {
		return null;
	}
	
	
	public IndexDataHolder getIndexSet() {
		return ((KindLevel) currentLevel).indexSet;
	}
	
	public NameList getNames() {
		return ((KindLevel) currentLevel).nameSet;
	}
	
	public long getVersion() {
		return currentLevel.getVersion();
	}
	
	public IndexRecord getRecord() {
		return ((KindLevel) currentLevel).indexRecord;
	}

}
