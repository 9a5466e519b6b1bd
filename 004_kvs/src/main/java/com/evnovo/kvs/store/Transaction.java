/*
 * Groups entity writes against one RegistryImpl whose registry version is taken from the id
 * sequence at construction. Each insert or delete builds a new LevelChain that shares that
 * registry and keeps its current Level. query reads with the registry's kinds, and commit hands
 * the registry to the key allocator.
 */
package com.evnovo.kvs.store;

import com.evnovo.kvs.cache.RegistryImpl;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.index2.Level;
import com.evnovo.kvs.ds.index2.LevelChain;
import com.evnovo.kvs.store.query.Query;
import com.evnovo.kvs.store.query.QueryException;
import com.evnovo.kvs.store.query.QueryIterator;

import java.util.ArrayList;

public class Transaction {
	
	Datastore2 ds_controller;
	

	private ArrayList<Level> list=new ArrayList<Level>();
	
	
	private RegistryImpl clog_controller;

	
	
	
	
	public Transaction(Datastore2 ds_controller) {
		this.ds_controller=ds_controller;
		
		clog_controller=new RegistryImpl();
		clog_controller.registry.version=ds_controller.idSequence.nextId();
	}

	
	
	public void insert(Entity e) {
		LevelChain lchain=new LevelChain(ds_controller, true, clog_controller);		
		lchain.put(e);
		Level nl=lchain.currentLevel;
		list.add(nl);
	}
		
	
	
	
	
	public QueryIterator query(Query q) throws QueryException{	
		return ds_controller.queryWithKeys(q, clog_controller.registry.kinds);		
	}
		

	

	public void delete(Key key) {
		LevelChain lchain=new LevelChain(ds_controller, true, clog_controller);
		lchain.lookup(key);
		list.add(lchain.currentLevel);
	}

	
	
	public void commit() throws DatastoreException {
		
		
		try{
			ds_controller.keyAllocator.commit(clog_controller.registry);					
			return;	
		} catch (Exception e) {
			// Any failure during commit becomes a DatastoreException that keeps the original
			// message and cause.
			throw new DatastoreException(e.getMessage(), e);
		}		
	}			
}
