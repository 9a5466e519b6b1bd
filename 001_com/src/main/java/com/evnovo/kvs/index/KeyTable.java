/*
 * Registers key strings against numeric key ids in a store with columns KEY_STR, KEY_ID and
 * INDEX_ID, indexed by KEY_STR in slot 0 and by KEY_ID in slot 1. The constructor restores both
 * index roots from the bucket controller's root table. Lookups then go from a string or an id to
 * the whole row, to a KeyInfo, or to a single column. Reads, writes and flushes lock on store, but
 * the two cursor getters do not.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.ds.BucketController;
import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.index.SingleIndexHandler;
import com.evnovo.kvs.ds.index2.ColumnMapper;
import com.evnovo.kvs.index.meta.KeyInfo;
import com.evnovo.kvs.index.set.IndexHeader;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.ksc.IndexCursor;
import com.evnovo.kvs.store.Entity;

public class KeyTable {
    public SingleIndexHandler store;
    private int keyStrSlot = 0;
    private int keyIdSlot = 1;
    
    //"KEY_STR", "KEY_ID", "INDEX_ID"
    public KeyTable(Datastore2 db) {
	String tableName = "KEY_TABLE";
	long blockType = 3L;

	String[] keyStrColumn = new String[] {"KEY_STR"};
	String[] keyIdColumn = new String[] {"KEY_ID"};
	String[] header = new String[] {"KEY_STR", "KEY_ID", "INDEX_ID"};
	
	IndexData keyStrInd = new IndexData(0, ColumnMapper.toIndexes(keyStrColumn, header), 0, -1, (byte)-1);
	IndexData keyIdInd = new IndexData(1, ColumnMapper.toIndexes(keyIdColumn, header), 0, -1, (byte)-1);
	IndexData[] toList = new IndexData[] {keyStrInd, keyIdInd};

	BucketController dbController = db.tableManager.getBucketController();
	IndexList indexList = new IndexList(toList);
	IndexHeader indexHeader = new IndexHeader(header, indexList);
	
	// A result of -1 means no saved root, so that slot keeps its default.
	long keyStrIdx_rootBlockId = dbController.rootTable.findRoot(88L);
	long keyIdIdx_rootBlockId = dbController.rootTable.findRoot(96L);

	if(keyStrIdx_rootBlockId != -1) {
	    indexHeader.setRoot(this.keyStrSlot, keyStrIdx_rootBlockId);
	}
	if(keyIdIdx_rootBlockId != -1) {
	    indexHeader.setRoot(this.keyIdSlot, keyIdIdx_rootBlockId);
	}
	
	this.store = new SingleIndexHandler(db, blockType, indexHeader, (byte)1);
	this.store.controller.cursorSet.cursors[keyStrSlot].setEnabled(true);
	this.store.controller.cursorSet.cursors[keyIdSlot].setEnabled(true);
    }

    public IndexCursor getKeyStrIndex() {
	return this.store.controller.cursorSet.cursors[this.keyStrSlot];
    }
    
    public IndexCursor getKeyIdIndex() {
	return this.store.controller.cursorSet.cursors[this.keyIdSlot];
    }

    public void putEntity(Entity entity) {
	synchronized (this.store) {
	    store.insert(entity);
	}
    }

    /**
     * Returns null for an unknown id.
     */
    public Entity findById(long id) {
	synchronized (this.store) {
	    IndexCursor indexCursor = getKeyIdIndex();
	    IdxKey idxKey = IdxKeys.fromId(id);
	    Entity result = store.findByIdxKey(idxKey, indexCursor);
	    return result;
	}
    }

    public String getKeyString(long id) {
	synchronized (this.store) {
	    IndexCursor indexCursor = getKeyIdIndex();
	    IdxKey idxKey = IdxKeys.fromId(id);
	    // An unknown id leaves result null, so reading KEY_STR throws NullPointerException;
	    // findById returns null instead.
	    Entity result = store.findByIdxKey(idxKey, indexCursor);
	    String name = (String) result.get_property("KEY_STR");
	    return name;
	}
    }

    private long getKeyId(String keyString) {
	synchronized (this.store) {
	    IdxKey idxKey = IdxKeys.fromKeyString(keyString);
	    Entity result = store.findByIdxKey(idxKey, getKeyStrIndex());
	    // The cast unboxes KEY_ID, so a string that is not registered throws NullPointerException.
	    return (long) result.get_property("KEY_ID");
	}
    }

    public Entity findByString(String keyString) {
	synchronized (this.store) {
	    IdxKey idxKey = IdxKeys.fromKeyString(keyString);
	    Entity result = store.findByIdxKey(idxKey, getKeyStrIndex());
	    return result;
	}
    }
    
    /**
     * Returns null when the string is not registered, instead of building an empty KeyInfo.
     */
    public KeyInfo loadKeyInfo(String keyString) {
	synchronized (this.store) {
	    Entity entity = findByString(keyString);
	    KeyInfo ki = null;
	    if (entity != null) {
		ki = KeyInfo.fromEntity(entity);
	    }
	    return ki;
	}
    }

    private boolean containsKey(String keyString) {
	synchronized (this.store) {
	    IdxKey idxKey = IdxKeys.fromKeyString(keyString);
	    // Asks the controller whether the key is present in the KEY_STR index, instead of fetching
	    // the row.
	    return this.store.controller.contains(idxKey, this.getKeyStrIndex());
	}
    }

    public void flush() {
	synchronized (this.store) {
	    store.controller.getDatabase().flush();
	}
    }
}
