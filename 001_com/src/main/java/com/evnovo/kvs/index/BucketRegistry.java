/*
 * Keeps the bucket metadata table, rows with columns BID, BN, BT and R1, in an index-backed store
 * that has two indexes, each read through its own cursor slot. The constructor restores saved
 * index roots from the bucket controller's root table. Lookups turn an id or a name into an IdxKey
 * and fetch the row through a cursor. Every public method except the constructor and the two
 * cursor getters locks on store, so reads, inserts, scans and flushes share one lock.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.ds.BucketController;
import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.index.SingleIndexHandler;
import com.evnovo.kvs.ds.index2.ColumnMapper;
import com.evnovo.kvs.index.meta.BucketMeta;
import com.evnovo.kvs.index.set.IndexHeader;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.ksc.IndexCursor;
import com.evnovo.kvs.ksc.KeyCursor;
import com.evnovo.kvs.store.Entity;

import java.util.ArrayList;

public class BucketRegistry {
    public SingleIndexHandler store;
    private Datastore2 datastore;
    private int nameSlot = 0;
    private int idSlot = 1;

    public BucketRegistry(Datastore2 datastore) {
	this.datastore = datastore;
	String[] columnHeader = {"BID", "BN", "BT", "R1"};
	long blockType = 1L;
	
	String[] idColumn = new String[] {"BID"};
	String[] nameColumn = new String[] {"BN"};
	// Index 0 covers column BID and index 1 covers column BN; the slot fields select cursors by
	// these positions.
	IndexData[] indexData = new IndexData[] {
		new IndexData(0, ColumnMapper.toIndexes(idColumn, columnHeader), 0, -1, (byte)-1), 
		new IndexData(1, ColumnMapper.toIndexes(nameColumn, columnHeader), 0, -1, (byte)-1)
	};
	IndexList indexList = new IndexList(indexData);
	IndexHeader indexHeader = new IndexHeader(columnHeader, indexList);

	BucketController db = datastore.tableManager.getBucketController();
	// A result of -1 means no saved root, so the header keeps its default root for that slot.
	long idxBlock = db.rootTable.findRoot(144L);
	long idxBlock2 = db.rootTable.findRoot(152L);
	if (idxBlock != -1) {
	    indexHeader.setRoot(this.nameSlot, idxBlock);
	}
	if (idxBlock2 != -1) {
	    indexHeader.setRoot(this.idSlot, idxBlock2);
	}
	
	this.store = new SingleIndexHandler(this.datastore, blockType, indexHeader, (byte)9);
	this.store.controller.cursorSet.cursors[nameSlot].setEnabled(true);
	this.store.controller.cursorSet.cursors[idSlot].setEnabled(true);
    }
    
    public IndexCursor getNameIndex() {
	return this.store.controller.cursorSet.cursors[this.nameSlot];
    }

    public IndexCursor getIdIndex() {
	return this.store.controller.cursorSet.cursors[this.idSlot];
    }

    public void insert(Entity entity) {
	synchronized (this.store) {
	    store.insert(entity);
	}
    }

    public String getNameById(Long bucket_id) {
	synchronized (store) {
	    IndexCursor indexCursor = getNameIndex();
	    IdxKey idxKey = IdxKeys.fromId(bucket_id);
	    Entity result = store.findByIdxKey(idxKey, indexCursor);
	    // Returns null when no row matches, instead of throwing.
	    if (result == null) {
		return null;
	    }
	    String name = (String) result.get_property("BN");
	    return name;
	}
    }

    public Long getIdByName(String bucketName) {
	synchronized (store) {
	    IdxKey idxKey = IdxKeys.fromBucketName(bucketName);
	    Entity entity = store.findByIdxKey(idxKey,
		    getIdIndex());
	    if (entity == null) {
		return null;
	    }
	    // The cast unboxes BID, so a row without that property throws NullPointerException.
	    long id = (Long) entity.get_property("BID");
	    return id;
	}
    }
    
    public Entity findEntityById(Long bucket_id) {
	synchronized (store) {
	    IndexCursor indexCursor = getNameIndex();
	    IdxKey idxKey = IdxKeys.fromRowId(bucket_id);
	    Entity result = store.findByIdxKey(idxKey, indexCursor);
	    return result;
	}
    }
    
    public BucketMeta findMetaById(Long bucket_id) {
	synchronized (store) {
	    // Java monitors are reentrant, so findEntityById can take the same store lock this thread
	    // already holds.
	    Entity entity = findEntityById(bucket_id);
	    if (entity == null) {
		return null;
	    }
	    BucketMeta bm = BucketMeta.fromEntity(entity);
	    return bm;
	}
    }

    public ArrayList<BucketMeta> listBuckets() {
	synchronized (store) {
	    ArrayList<BucketMeta> list = new ArrayList<BucketMeta>();
	    IndexCursor indexCursor = getNameIndex();
	    KeyCursor keyCursor = indexCursor.keys();
	    // Walks every key of the slot-0 cursor and loads its row, so the list follows that index's
	    // key order.
	    while (keyCursor.hasNext()) {
		IdxKey key = (IdxKey)keyCursor.next();
		Entity enn = store.findByIdxKey(key, indexCursor);
		BucketMeta bm = BucketMeta.fromEntity(enn);
		list.add(bm);
	    }
	    return list;
	}
    }
    
    public long maxBucketId() {
	synchronized (store) {
	    // The maximum starts at 2, so ids of 2 or less never raise it. Rows with BID 1 and 5 give
	    // 5, and an empty table gives 2.
	    long maxBid = 2;
	    IndexCursor indexCursor = getNameIndex();
	    KeyCursor keyCursor = indexCursor.keys();
	    while (keyCursor.hasNext()) {
		IdxKey key = (IdxKey)keyCursor.next();
		Entity enn = store.findByIdxKey(key, indexCursor);
		long bid = (Long) enn.get_property("BID");
		if (bid > maxBid) {
		    maxBid = bid;
		}
	    }
	    return maxBid;
	}
    }

    public void flush() {
	synchronized (store) {
	    // Flushes the database object behind the store's controller, not only this table's rows.
	    store.controller.getDatabase().flush();
	}
    }

}
