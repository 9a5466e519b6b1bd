/*
 * Entry point for a Datastore's key-value indexes. It creates an index from an IdxConfig, opens an
 * existing one as a KeyValue by name, and creates named buckets. Index creation and lookup both go
 * through the datastore's CommitFacade while holding the IndexManager's lock, so the two are
 * serialized against each other.
 */
package com.evnovo.kvs.kv;

import com.evnovo.kvs.block2.CommitFacade;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.index.IndexTable;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.Cursor;
import com.evnovo.kvs.kv.cursor.IndexManager;
import com.evnovo.kvs.store.Datastore;

import java.io.IOException;
import java.util.ArrayList;

public class KvController {

    private IndexManager kv_manager;
    private CommitFacade rv_controller;
    
	private Datastore2 ds_controller;


    public KvController(Datastore ks){
    	// All three fields come from the same datastore controller, so index, commit and bucket
    	// work share one store.
    	this.ds_controller = ks.ds_controller;
        this.rv_controller = ks.ds_controller.rvLog;
        this.kv_manager = new IndexManager(ks);
    }

    /**
     * Returns whatever checkIndex reports for this config.
     */
    public boolean create_if_not_exist(IdxConfig cfg) throws DataStoreException {
    	boolean created = false;
        synchronized (kv_manager) {
            created = this.rv_controller.checkIndex(kv_manager, cfg);
        }
    	
        return created;
	}

    public KeyValue get_index(String index_name) throws DataStoreException {
            synchronized (kv_manager) {
                return this.rv_controller.getKeyValue(kv_manager, index_name);
            }
    }

    /**
     * Walks the iid index with a scan cursor, looks up each entry's properties and collects the
     * value stored under NID as the index name.
     */
    private ArrayList<String> get_indexes() throws DataStoreException {
		IndexTable indexContext = ds_controller.indexContext;
		ArrayList<String> names = new ArrayList<>();
		Cursor iidC = indexContext.getIidIndex().newScanCursor();
		while(iidC.hasNext()) {
			String name = (String) indexContext.tree.lookup((IdxKey)iidC.next(), indexContext.getIidIndex()).get_property_value("NID");
			names.add(name);
		}
		return names;
	}
    
    /**
     * Returns the id that createNamedBucket assigns, and wraps its IOException as a KvException.
     */
    public long create_bucket(String bucket_name) throws DataStoreException{
		try {
			return this.ds_controller.contextManager.createNamedBucket(bucket_name);
		} catch (IOException e) {
			throw new KvException(e.getMessage(), e.getCause());
		}
    }

}
