/*
 * Opens index cursors for a SimpleIndex on demand, finding the property definition by position, by
 * one name or by several names. Each cursor opens its tree with a ByteLongIntKey built from the
 * index type, the key set's totalSize and the definition's index. getIndexes builds one cursor per
 * position and leaves kinds 3 and 4 null. Nothing is cached, so every call opens fresh cursors.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.index.PropertyDef;
import com.evnovo.kvs.cursor.IndexCursor;

import java.io.IOException;

public final class IndexAccess {

  
    private SimpleIndex set;

    public IndexAccess(SimpleIndex index_set) throws DataStoreException {
        this.set = index_set;
    }

  

    public IndexCursor[] getIndexes() throws DataStoreException {
        try {
            int ftf_len = set.indexSet.count();
            IndexCursor[] indexes = new IndexCursor[ftf_len];
            for (int i = 0; i < ftf_len; i++) {

                PropertyDef idx_col = set.indexSet.entryAt(i);
                
                // kinds 3 and 4 get no index cursor
                boolean isIndexed = (idx_col.kind == 3 || idx_col.kind == 4) ? false : true;
                
                if (isIndexed) {
                    indexes[i] = createIndex(i);
                }
            }

            return indexes;

        } catch (IOException e) {

            // Only the message and cause of the IOException are passed on, not the exception
            // itself.
            throw new DataStoreException(e.getMessage(), e.getCause());
        }

    }

    

    public IndexCursor getFirst() throws IOException {

        // Always position 0, whatever that entry's kind.
        int i = 0;
        IndexCursor index = createIndex(i);
        return index;
    }

    public IndexCursor getByNames(String[] col_name_arr) throws IOException {

        int key_idx = set.indexSet.indexOfKeys(col_name_arr);
        // createIndex receives slotOf's result, not the raw position from indexOfKeys.
        int idx = set.indexSet.slotOf(key_idx);

        IndexCursor index = createIndex(idx);
        return index;
    }

    public IndexCursor getByName(String col_name) throws IOException {
        int key_idx = set.indexSet.indexOf(col_name);
        // As in getByNames, the name's position goes through slotOf before it is used.
        int idx = set.indexSet.slotOf(key_idx);

        IndexCursor index = createIndex(idx);
        return index;
    }

    //
    // private methods
    //

    private IndexCursor createIndex(int idx) throws IOException {

        PropertyDef ki = set.getColumn(idx);

        IndexCursor index = new IndexCursor(set, set.getContext(), ki);
        // The middle part is the key set's totalSize, where IndexController uses the table handle;
        // UpsertIndex's getHandle returns the same totalSize.
        ByteLongIntKey iid = new ByteLongIntKey(set.getType(), set.indexSet.totalSize(), ki.index);

        index.open(iid);

        return index;
    }

}
