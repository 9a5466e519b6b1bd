/*
 * Builds and keeps the IndexCursor array for an AbstractIndex, one slot per key set entry, with
 * null in slots that isIndexed rejects. Each cursor's tree is keyed by table type, handle and
 * layout index. When the table has an ObjectMap cache, a cached tree is reused, otherwise the
 * cursor opens one, and the tree is then stored in the cache. computeKeys turns an entity and its
 * pointer into one IdxKey per slot, leaving the same gaps.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.BTree;
import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.cursor.IndexKeyBuilder;
import com.evnovo.kvs.store.Entity;

import java.io.IOException;

public final class IndexController {

    public IndexCursor[] cursors;

    private AbstractIndex table;

    public IndexController(AbstractIndex table) throws DataStoreException {
        try {
            this.table = table;

            int ftf_len = table.indexSet.count();
            cursors = new IndexCursor[ftf_len];
            for (int i = 0; i < ftf_len; i++) {

                if (!table.isIndexed(i)) {
                    continue;
                }

                Datastore2 ds = this.table.getStore();
                IndexCursor idx = new IndexCursor(this.table, this.table.getContext(), this.table.getColumn(i));
                
                byte type = this.table.getType();
                // This calls the overridable getHandle, which in UpsertIndex returns the key set's
                // totalSize instead of the stored handle.
                long handle = this.table.getHandle();
                // The tree key uses the cursor's layout index, while buildKey uses the column
                // definition's index.
                int index = idx.layout.index;

                ByteLongIntKey iid =  new ByteLongIntKey(type, handle, index);
  
                if (this.table.cache != null) {
                    BTree btree = this.table.cache.get(iid);

                    if (btree != null) {
                    	
                        idx.tree = btree;                     
                    }else {
                    	 idx.open(ds, iid);
                    }
                   
                    // The put runs on both branches, so a tree opened here is reused by later
                    // controllers that share the cache.
                    this.table.cache.put(iid, idx.tree);

                } else {

                    idx.open(ds, iid);
                }

                cursors[i] = idx;
            }
        } catch (IOException e) {

            // Only the message and cause are kept when the IOException is wrapped.
            throw new DataStoreException(e.getMessage(), e.getCause());
        }

    }

    public ByteLongIntKey buildKey(int index) {
        ByteLongIntKey iid = new ByteLongIntKey(this.table.getType(), this.table.getHandle(),
                this.table.getColumn(index).index);
        return iid;
    }

    public IdxKey[] computeKeys(Entity entity, long e_ptr) throws IOException {
    	
    	IndexKeyBuilder kb = new IndexKeyBuilder(entity, e_ptr);
        IdxKey[] idx_keys = new IdxKey[cursors.length];
        for (int i = 0; i < cursors.length; i++) {

            if (!table.isIndexed(i)) {
                continue;
            }

            // Only the cursor's key columns go into the key, and unindexed slots stay null.
            idx_keys[i] = kb.buildKey(cursors[i].keyColumns.columns);
        }

        return idx_keys;
    }
}
