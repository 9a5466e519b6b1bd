/*
 * Base for indexes that write entities. Construction builds an IndexController that holds one
 * cursor per key set position, with null where isIndexed is false, and rejects an empty key set.
 * removeKeys and updateKeys walk keys and cursors by position and skip unindexed slots. commit
 * hands the index to the store's commit controller while holding its lock.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.block2.CommitFacade;
import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.index.PropertyDef;
import com.evnovo.kvs.index2.KeyIndex;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.store.PropertyValue;
import com.evnovo.kvs.trace.ObjectMap;

import java.io.IOException;
import java.util.Map;

public abstract class AbstractIndex extends ReadableIndex {

    private String name;
    private long handle = -1;
    private byte type = -1;

    /**
     * Static, so getCurrent in every instance reads the same position, starting at 0.
     */
    public static int currentIndex = 0;

    public boolean dirty = false;

    public IndexController controller;


    public ObjectMap cache;

    public AbstractIndex(Datastore2 ds, ObjectMap cache, BucketContext txn, String table_name, long table_handle,
            KeyIndex idx_set, byte type) throws DataStoreException {

        super(ds, txn, idx_set);

        this.cache = cache;
        this.name = table_name;
        this.handle = table_handle;
        this.type = type;

        controller = new IndexController(this);

        // The controller has already been built at this point, so its constructor runs even for an
        // empty set.
        if (idx_set.count() == 0) { throw new RuntimeException("(index_set.get_indexes_length() == 0)"); }

        if (controller.cursors.length == 0) { throw new RuntimeException("(idx_controller.idx.length == 0)"); }

    }

    public long getHandle() {
        return handle;
    }

    public byte getType() {
        return type;
    }

    public IndexCursor getCurrent() {

        // Null when the entry at currentIndex has kind 3 or 4, because the controller leaves those
        // slots empty.
        return this.controller.cursors[currentIndex];
    }

    public void commit() throws DataStoreException {

        CommitFacade committor = this.getStore().rvLog;

        // Locking the shared controller makes commits from different indexes run one at a time.
        synchronized (committor.controller) {

            committor.controller.commitDocument(this);
        }
    }

    /**
     * This must match the slots IndexController filled, because callers use the same position to
     * pick a cursor.
     */
    public boolean isIndexed(int key_idx) {

        // kinds 3 and 4 get no index cursor
        PropertyDef kdf = this.indexSet.entryAt(key_idx);
        boolean is_indexed = (kdf.kind == 3 || kdf.kind == 4) ? false : true;
        return is_indexed;
    }

    public void removeKeys(IdxKey[] org_idx_keys) throws IOException {

        // Key i pairs with cursor i, so the key array must not be longer than the cursor array.
        for (int i = 0; i < org_idx_keys.length; i++) {

            if (!isIndexed(i)) {
                continue;
            }

            IndexCursor index = this.controller.cursors[i];

            index.remove(org_idx_keys[i]);
        }
    }

    public void updateKeys(boolean prop_changed, IdxKey[] org_idx_keys, IdxKey[] idx_keys,
            Map<String, PropertyValue> org_prop_list) throws IOException {

        int ftf_len = this.controller.cursors.length;
        for (int i = 0; i < ftf_len; i++) {

            if (!isIndexed(i)) {
                continue;
            }

            IndexCursor index = this.controller.cursors[i];

            if (prop_changed) {

                // drop the old key only when one of its properties changed
                boolean changed = false;
                String[] arr = index.layout.names;
                for (int idx = 0; idx < arr.length; idx++) {
                    // The flag is set when the old property map holds a non-null value for any of
                    // this index's property names, and it stays false for an empty name array.
                    changed |= org_prop_list.get(arr[idx]) != null;
                }

                if (changed) {

                    index.remove(org_idx_keys[i]);
                }
            }

            // Runs for every indexed slot, changed or not, so idx_keys must be as long as the
            // cursor array.
            index.delete(idx_keys[i]);
        }
    }

}
