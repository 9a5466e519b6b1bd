/*
 * Entry point that ties a Datastore2 to an IndexManager: indexes are created and opened through
 * the manager under a lock on it, while buckets are created directly in the datastore's table
 * store.
 */
package com.evnovo.kvs.kv;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.block2.StorageAccess;
import com.evnovo.kvs.kv.cursor.IndexManager;

import java.util.ArrayList;

public class KvController {
    private Datastore2 ds_controller;
    private IndexManager kv_manager;
    private StorageAccess rv_controller;


    public KvController(Datastore2 ds_controller) {
        this.ds_controller = ds_controller;
        this.rv_controller = this.ds_controller.keyAllocator;
        this.kv_manager = new IndexManager(this.ds_controller);
    }


    public boolean create_if_not_exist(IdxConfig cfg) throws KvException {
        synchronized (kv_manager) {
            // The boolean is whatever IndexManager.create reports for this config.
            boolean res = kv_manager.create(cfg);
            return res;
        }
    }

    public KeyValue get_index(String index_name) {
        synchronized (kv_manager) {

            // loadIndex runs twice, once to reject a missing index with RuntimeException and again
            // to get the KeyValue returned.
            if (kv_manager.loadIndex(index_name) == null) {
                throw new RuntimeException("k==null");
            }

            KeyValue k = kv_manager.loadIndex(index_name);
            return k;
        }
    }


    private ArrayList<String> get_indexes() {
        return this.ds_controller.keyStore.getIndexNames();
    }


    public long create_bucket(String bucket_name) {
        return this.ds_controller.tableStore.createBucket(bucket_name);
    }


}
