/*
 * Groups inserts and deletes against a Datastore2 around one SnapshotMap and commits them as a
 * batch. The constructor records the datastore counter's current value as the snapshot's last
 * offset. Each insert and delete runs an IndexUpdater given that same SnapshotMap and appends its
 * root operation to a list. Queries are prepared with the snapshot's refs, and commit passes the
 * snapshot to the rvLog controller.
 */
package com.evnovo.kvs.store;

import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.index2.IndexUpdater;
import com.evnovo.kvs.ds.index2.TableOperation;
import com.evnovo.kvs.store.query.PreparedQuery;
import com.evnovo.kvs.store.query.Query;
import com.evnovo.kvs.trace.SnapshotMap;

import java.io.IOException;
import java.util.ArrayList;

public class Transaction {
	
	Datastore2 ds_controller;
	private ArrayList<TableOperation> list = new ArrayList<TableOperation>();
	private SnapshotMap clog_controller;
	
	public Transaction(Datastore2 ds_controller) {
		 // If reading the counter fails, the error is only printed and the transaction is still
		 // built.
		 try {
			this.ds_controller = ds_controller;
			clog_controller = new SnapshotMap();
			clog_controller.snapshot.lastOffset = ds_controller.counter.current();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void insert(Entity entity) {

		try {
			
			IndexUpdater upd = new IndexUpdater(ds_controller, clog_controller);
			upd.saveEntity(entity);
			
			TableOperation operation =  upd.rootOperation;
			
			list.add(operation);
			
		} catch (IOException e) {
			// Checked failures become unchecked RuntimeExceptions that carry the cause.
			throw new RuntimeException(e);
		} catch (DataStoreException e) {
			throw new RuntimeException(e);
		}
		
	}


	public PreparedQuery query(Query query) {
		return ds_controller.prepareQuery(query, clog_controller.snapshot.refs);
	}

	public void delete(Key key) {
		try {
			IndexUpdater upd = new IndexUpdater(ds_controller, clog_controller);
			upd.updateIndexes(key);
			
			TableOperation operation =  upd.rootOperation;
			
			list.add(operation);
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (DataStoreException e) {
			throw new RuntimeException(e);
		}
		
		
	}
	
	public void commit() throws DataStoreException {
		
		try {
			
			// Every Transaction on the same Datastore2 locks this controller, so two commits never
			// run commitBatch at the same time.
			synchronized (ds_controller.rvLog.controller) {
				ds_controller.rvLog.controller.commitBatch(clog_controller.snapshot);
			}
		} catch (DataStoreException e) {
			 
			// The new exception keeps the original message and cause but not the original
			// exception itself.
			throw new DataStoreException(e.getMessage(), e.getCause());
		}
		
	}

}
