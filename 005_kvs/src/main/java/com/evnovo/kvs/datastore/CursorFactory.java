/*
 * Builds cursor objects over index sets and binds each to the common bucket's context. Index-set
 * data is loaded from the ancestor table by its index-set id. Cursor type byte 5 is used for
 * kind-based cursors and 6 for key-based ones, some of them running in reverse. The "ByName"
 * variants first resolve a name through the kind or key registry, and return null when the name is
 * unknown. The constructor copies contextManager.commonBucket once, so openCommonBucket must
 * already have run before this factory is built.
 */
package com.evnovo.kvs.datastore;

import com.evnovo.kvs.ds.index.SimpleIndex;
import com.evnovo.kvs.ds.index.UpsertIndex;
import com.evnovo.kvs.index.IndexSetTable;
import com.evnovo.kvs.index.KeyTable;
import com.evnovo.kvs.index.NameTable;
import com.evnovo.kvs.index.meta.IndexSetRecord;
import com.evnovo.kvs.index.meta.KeyRecord;
import com.evnovo.kvs.index.meta.NameRecord;
import com.evnovo.kvs.index2.IndexSetData;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.trace.ObjectMap;

import java.io.IOException;

public final class CursorFactory {

    /**
     * This is captured at construction. openKindCursor and openKeyCursorAt instead read the
     * manager's current common bucket on each call.
     */
    private BucketContext commonBucket;
    IndexSetTable entityStore;
    NameTable kindRegistry;
    KeyTable keyRegistry;    
    
    Datastore2 context;
    
    public CursorFactory(Datastore2 cx) {
        context = cx;
        commonBucket = context.contextManager.commonBucket;
        entityStore = context.ancestorTable; 
        kindRegistry = context.kindTable;
        keyRegistry = context.keyTable;
    }

    /**
     * Maps indexType to a cursor type and direction: 1 gives type 5 forward, 3 gives type 6
     * forward, and 2 gives type 6 reversed. Any other value keeps the default of type 5 forward.
     * The index-set id is used both as the cursor id and as the table to load, and the cursor gets
     * no origin store.
     */
    public final UpsertIndex openEntityCursor(IndexSetRecord viewRec)
            throws DataStoreException {
        UpsertIndex cursor = null;
        long tbl_id = viewRec.indexSetId;
        long tblId = viewRec.indexSetId;

        byte cursor_type = 5;
        boolean reverse = false;

        if (viewRec.indexType == 1) {
            cursor_type = 5;
            reverse = false;
        }
        if (viewRec.indexType == 3) {
            cursor_type = 6;
            reverse = false;
        }

        if (viewRec.indexType == 2) {
            cursor_type = 6;
            reverse = true;
        }
                
        cursor = buildCursor(null, tbl_id, tblId,
                cursor_type, reverse);
        return cursor;
    }
    
    /**
     * An index-set id of -1 is rejected with an unchecked exception before any load. reverse is
     * applied after construction, so the constructor always sees the default direction.
     */
    private UpsertIndex buildCursor(ObjectMap store, long id,
            long tbl_id, byte cursor_type, boolean reverse) throws DataStoreException {
        UpsertIndex cursor_ = null;
        if(tbl_id == -1) {
            throw new RuntimeException("open table, index_set_id == -1");
        }        
        IndexSetData indexes = entityStore.loadIndexes(tbl_id);
                       
        cursor_ = new UpsertIndex(context, store, 
                commonBucket, null, id, indexes, cursor_type);
        cursor_.reverse = reverse;
        return cursor_;
    }
    
    /**
     * Uses the caller's index data directly, with no table lookup. The local variable named
     * context shadows the field that holds the datastore.
     */
    public final  UpsertIndex openKindCursor(ObjectMap originStore, NameRecord kind, 
                IndexSetData indexes) throws DataStoreException {
        BucketContext context = this.context.contextManager.commonBucket;
        return new UpsertIndex(this.context, originStore, context, 
                kind.nameId, kind.tblId, indexes, (byte) 5);
    }
           
    /**
     * Key cursors opened this way are always type 6 and reversed. The index set is loaded from
     * key.indexId, and key.keyId becomes the cursor id.
     */
    public final  UpsertIndex openKeyCursor(ObjectMap originStore, KeyRecord key) 
            throws DataStoreException {
        return buildCursor(originStore, key.keyId, key.indexId, 
                (byte) 6, true);
    }
    
    /**
     * Unlike openKeyCursor, this never sets reverse. It passes the key string and keyId, with the
     * caller-supplied indexes.
     */
    public final  UpsertIndex openKeyCursorAt(ObjectMap originStore, KeyRecord key, 
            IndexSetData indexes) throws DataStoreException {
        BucketContext context = this.context.contextManager.commonBucket;
        return new UpsertIndex(this.context, originStore, context, 
                key.keyStr, key.keyId, indexes, (byte) 6);
    }
    
    /**
     * Unknown kind returns null, while a known kind with index id -1 throws. The cursor is marked
     * not dirty.
     */
    public final  SimpleIndex openKindCursorByName(String kind_name) throws DataStoreException {
        SimpleIndex out = null;
        NameRecord kind = kindRegistry.findRecord(kind_name);
        if(kind == null) {
            return null;
        }
        else{
            long tbl_id = kind.indexId;
            if(tbl_id == -1) {
                throw new RuntimeException("open table, index_set_id == -1");
            }
            IndexSetData indexes = entityStore.loadIndexes(tbl_id);
            out = new SimpleIndex(context, commonBucket, indexes, (byte) 5);
            out.dirty = false;
        }
        return out;
    }    
    
    /**
     * Same flow as openKindCursorByName, but it uses the key registry and type 6, and marks the
     * cursor dirty.
     */
    public final  SimpleIndex openKeyCursorByName(String key_name) throws DataStoreException {
        SimpleIndex out = null;
        KeyRecord key = keyRegistry.findRecord(key_name);
        if(key == null) {
            return null;
        }
        else{
            long tbl_id = key.indexId;
            if(tbl_id == -1) {
                throw new RuntimeException("open table, index_set_id == -1");
            }
            IndexSetData indexes = entityStore.loadIndexes(tbl_id);
            out = new SimpleIndex(context, commonBucket, indexes, (byte) 6);
            out.dirty = true;
        }
        return out;
    }
    
    /**
     * Both registry lookups run before either null check. A missing key or kind, an id of -1 on
     * either, or no index set for the pair each raise DataStoreException.
     */
    public final  SimpleIndex openKeyKindCursor(String key_name, String kind_name) throws IOException, DataStoreException {
        SimpleIndex out = null;
        KeyRecord key = keyRegistry.findRecord(key_name);
        NameRecord kind = kindRegistry.findRecord(kind_name);
        if(key == null) {
            throw new DataStoreException("no such key");
        }
        if(kind == null) {
            throw new DataStoreException("no such kind");
        }        
        if(key.keyId == -1) {
            throw new DataStoreException("e_key.tbl_id == -1");
        }
        if(kind.tblId == -1) {
            throw new DataStoreException("e_kind.tbl_id == -1");
        }
        
        // The pair (key id, kind table id) selects a single index-set entity, whose id then picks
        // which indexes to load.
        Entity entity = entityStore.findBySetKindType(key.keyId, kind.tblId);
        if(entity != null) {
            IndexSetRecord out_ = new IndexSetRecord(entity);
            long tbl_id = out_.indexSetId;
            if(out_.indexSetId == -1) {
                throw new RuntimeException("open table, index_set_id == -1");
            }
            IndexSetData indexes = entityStore.loadIndexes(tbl_id);
            out = new SimpleIndex(context, commonBucket, indexes, (byte) 6);
            out.dirty = false;        
        }
        else {
            throw new DataStoreException("no such key:kind");
        }
        return out;
    }    
}
