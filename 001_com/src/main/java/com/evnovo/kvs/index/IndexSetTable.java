/*
 * Stores named index set entries in a store with columns IID, NID, R1, R2, FL and RP, indexed by
 * IID in slot 0 and by NID in slot 1. Entries are found by id or by name, and removing by name
 * deletes them from both indexes at once. loadIndexSetInfo turns an entry into an IndexSetInfo
 * built from an IndexData and BlockParams. Lookups and changes lock on store, except listNames.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.ds.BucketController;
import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.index.SingleIndexHandler;
import com.evnovo.kvs.ds.index2.ColumnMapper;
import com.evnovo.kvs.index.meta.EntryMeta;
import com.evnovo.kvs.index.set.IndexHeader;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.ksc.IndexCursor;
import com.evnovo.kvs.ksc.KeyCursor;
import com.evnovo.kvs.kv.meta.IndexSetInfo;
import com.evnovo.kvs.store.Entity;

import java.util.ArrayList;

public class IndexSetTable {
    public SingleIndexHandler store;
    private int idSlot = 0;  
    private int nameSlot = 1;
    
    public IndexSetTable(Datastore2 db) {
	String []columnHeader = {"IID", "NID", "R1", "R2", "FL", "RP"};
	long blockType = 5L;
	
	IndexData[] indexData = new IndexData[2];
	indexData[0] = new IndexData(0, ColumnMapper.toIndexes(new String[] {"IID"}, columnHeader), 0, -1, (byte)-1);
	indexData[1] = new IndexData(1, ColumnMapper.toIndexes(new String[] {"NID"}, columnHeader), 0, -1, (byte)-1);
	IndexList indexList = new IndexList(indexData);
	IndexHeader indexHeader = new IndexHeader(columnHeader, indexList);
	BucketController dbController = db.tableManager.getBucketController();
	
	// The root stored under 128 goes into slot 0 (IID) and the root under 136 into slot 1 (NID);
	// -1 leaves that slot's default root.
	long nameIdx_rootBlockId = dbController.rootTable.findRoot(128L);
	long idIdx_rootBlockId = dbController.rootTable.findRoot(136L);

	if (nameIdx_rootBlockId != -1) {
	    indexHeader.setRoot(this.idSlot, nameIdx_rootBlockId);
	}
	if (idIdx_rootBlockId != -1) {
	    indexHeader.setRoot(this.nameSlot, idIdx_rootBlockId);
	}
	
	this.store = new SingleIndexHandler(db, blockType, indexHeader, (byte)7);
	
	this.store.controller.cursorSet.cursors[idSlot].setEnabled(true);
	this.store.controller.cursorSet.cursors[nameSlot].setEnabled(true);
    }
    
    public IndexCursor getIndexSetIdIndex() {
	synchronized (this.store) {
	    return this.store.controller.cursorSet.cursors[this.idSlot];
	}
    }

    public IndexCursor getNameIndex() {
	synchronized (this.store) {
	    return this.store.controller.cursorSet.cursors[this.nameSlot];
	}
    }

    public void insert(Entity entity) {
	synchronized (this.store) {
	    store.insert(entity);
	}
    }

    public Entity findById(long indexSetId) {
	synchronized (this.store) {
	    IndexCursor indexCursor = getIndexSetIdIndex();
	    IdxKey idxKey = IdxKeys.fromIndexSetId(indexSetId);
	    Entity result = store.findByIdxKey(idxKey, indexCursor);
	    return result;
	}
    }

    public Entity findByName(String indexSetName) {
	synchronized (this.store) {
	    IdxKey idxKey = IdxKeys.fromIndexSetName(indexSetName);
	    Entity result = store.findByIdxKey(idxKey, getNameIndex());
	    return result;
	}
    }

    
    /**
     * Returns null and changes nothing when the name is unknown. Otherwise it removes both index
     * keys, commits in one step, and returns the removed row.
     */
    public Entity removeByName(String name) {
	synchronized (this.store) {
	    IdxKey idxKey = IdxKeys.fromIndexSetName(name);
	    Entity result = store.findByIdxKey(idxKey, getNameIndex());
	    if (result == null) return null;
	    EntryMeta meta = EntryMeta.fromEntity(result);
	    
	    // The id key comes from the row's metadata, because the caller gave only the name.
	    IdxKey idxKey2 = IdxKeys.fromIndexSetId(meta.indexSetId);
	    getIndexSetIdIndex().remove(idxKey2);
	    getNameIndex().remove(idxKey);
	    this.store.commit();
	    
	    return result;
	}
    }

    public IndexSetInfo loadIndexSetInfo(String indexSetName) {
	synchronized (this.store) {
	    Entity entity = findByName(indexSetName);
	    if (entity == null) {
		return null;
	    }
	    EntryMeta meta = EntryMeta.fromEntity(entity);
	    
	    String[] columnHeader = new String[] {meta.name};
	    long indexSetId = meta.indexSetId;

	    // The set id is narrowed to int for IndexData, and the entry's root becomes the index
	    // root, with type 3.
	    IndexData indexData = new IndexData((int)meta.indexSetId, null, 0, meta.root, (byte)3);
	    
	    BlockParams params = new BlockParams();
	    // The first five block parameters are unpacked from the single data value, and the sixth
	    // is the entry's parent id.
	    params.first = EntryMeta.firstOf(meta.data);
	    params.second = EntryMeta.secondOf(meta.data);
	    params.third = EntryMeta.thirdOf(meta.data);
	    params.fourth = EntryMeta.fourthOf(meta.data);
	    params.fifth = EntryMeta.fifthOf(meta.data);
	    params.sixth = meta.parentId;
	    return new IndexSetInfo(indexSetId, indexData, params);
	}
    }

    public ArrayList<String> listNames() {
	// Collects the NID of each entry in IID key order. Unlike the other readers here, it does not
	// take the store lock.
	ArrayList<String> list = new ArrayList<String>();
	IndexCursor indexCursor = getIndexSetIdIndex();
	KeyCursor keyCursor = indexCursor.allKeys();
	while (keyCursor.hasNext()) {
	    IdxKey key = (IdxKey)keyCursor.next();
	    Entity enn = store.findByIdxKey(key, indexCursor);
	    list.add((String) enn.get_property("NID"));
	}
	return list;
    }

}
