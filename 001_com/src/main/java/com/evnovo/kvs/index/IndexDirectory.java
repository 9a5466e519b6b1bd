/*
 * Maps index set ids to directory rows in a store with columns IS_ID, KEY_ID, KIND_ID, IDX_TYPE
 * and R1 to R4. Slot 0 indexes IS_ID, and slot 1 indexes the KEY_ID, KIND_ID, IDX_TYPE triple. A
 * row can therefore be found either by its set id or by key, kind and index type. loadIndexSet
 * checks the row's metadata and then opens that set's IndexTreeTable to list its trees. Reads and
 * changes of directory rows lock on store.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.ds.BucketController;
import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.index.SingleIndexHandler;
import com.evnovo.kvs.ds.index2.ColumnMapper;
import com.evnovo.kvs.index.meta.EntityMeta;
import com.evnovo.kvs.index.set.IndexHeader;
import com.evnovo.kvs.index.set.IndexTableData;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.ksc.IndexCursor;
import com.evnovo.kvs.store.Entity;

public class IndexDirectory {

    public SingleIndexHandler store;
    private int isIdSlot = 0;
    private int keyIdSlot = 1;

    public static final byte INDEX_TYPE_1 = 1;
    public static final byte INDEX_TYPE_2 = 2;
    public static final byte INDEX_TYPE_3 = 3;

    public TreeLoader treeLoader;

    public IndexDirectory(Datastore2 db) {
	String []columnHeader = {"IS_ID", "KEY_ID", "KIND_ID", "IDX_TYPE", "R1", "R2", "R3", "R4"};
	long blockType = 4L;
	
	IndexData[] indexData = new IndexData[2];
	indexData[0] = new IndexData(0, ColumnMapper.toIndexes(new String[] {"IS_ID"}, columnHeader), 0, -1, (byte)-1);
	indexData[1] = new IndexData(1, ColumnMapper.toIndexes(new String[] {"KEY_ID", "KIND_ID", "IDX_TYPE"}, columnHeader), 0, -1, (byte)-1);
	IndexList indexList = new IndexList(indexData);

	IndexHeader indexHeader = new IndexHeader(columnHeader, indexList);
	
	BucketController dbController = db.tableManager.getBucketController();
	// Saved roots for the two indexes; -1 means none is saved, so the header keeps its default for
	// that slot.
	long idIdx_rootBlockId = dbController.rootTable.findRoot(104L);
	long keyIdx_rootBlockId = dbController.rootTable.findRoot(112L);
	if (idIdx_rootBlockId != -1) {
	    indexHeader.setRoot(this.isIdSlot, idIdx_rootBlockId);
	}
	if (keyIdx_rootBlockId != -1) {
	    indexHeader.setRoot(this.keyIdSlot, keyIdx_rootBlockId);
	}
	
	this.store = new SingleIndexHandler(db, blockType, indexHeader, (byte)4);
	this.store.controller.cursorSet.cursors[isIdSlot].setEnabled(true);
	this.store.controller.cursorSet.cursors[keyIdSlot].setEnabled(true);

	// Built last, so the loader gets a directory whose store and cursors are already set up.
	this.treeLoader = new TreeLoader(this);
    }

    public IndexCursor getIsIdIndex() {
	synchronized (this.store) {
	    return this.store.controller.cursorSet.cursors[this.isIdSlot];
	}
    }

    public IndexCursor getKeyIdIndex() {
	synchronized (this.store) {
	    return this.store.controller.cursorSet.cursors[this.keyIdSlot];
	}
    }

    public void insert(Entity entity) {
	synchronized (this.store) {
	    store.insert(entity);
	}
    }
    
    public void removeIndexSet(long indexSetId) {
	synchronized (this.store) {
	    // Both index keys are rebuilt from the stored row, so the row must be read before either
	    // removal. The two removals are then committed together.
	    Entity entity = findIndexSetEntity(indexSetId);
	    EntityMeta meta = EntityMeta.fromEntity(entity);
	    
	    IdxKey isKey = IdxKeys.fromIndexSetId(indexSetId);
	    IdxKey keyKey = IdxKeys.fromKeyKindType(meta.keyId, meta.kindId, meta.indexType);
	    
	    getIsIdIndex().remove(isKey);
	    getKeyIdIndex().remove(keyKey);
	    this.store.commit();
	}
    }

    public Entity findIndexSetEntity(long indexSetId) {
	synchronized (this.store) {
	    IndexCursor indexCursor = getIsIdIndex();
	    IdxKey idxKey = IdxKeys.fromIndexSetId(indexSetId);
	    Entity result = store.findByIdxKey(idxKey, indexCursor);
	    return result;
	}
    }

    public Entity findEntityByKeyAndKind(long keyId, long kindId, byte indexType) {
	synchronized (this.store) {
	    IndexCursor indexCursor = getKeyIdIndex();
	    IdxKey idxKey = IdxKeys.fromKeyKindType(keyId, kindId, indexType);
	    Entity result = store.findByIdxKey(idxKey, indexCursor);
	    return result;
	}
    }

    public IndexTableData loadIndexSetByKey(long keyId, long kindId, byte indexType) {
	// Returns null when no directory row matches the key, kind and type; otherwise it loads the
	// set named by the row's IS_ID.
	IndexTableData set = null;
	Entity entity = findEntityByKeyAndKind(keyId, kindId, indexType);
	if (entity != null) {
	    long indexSetId = (long) entity.get_property("IS_ID");
	    set = loadIndexSet(indexSetId);
	}
	return set;
    }

    public IndexTableData loadIndexSet(long indexSetId) {
	Entity indexSetEntry = findIndexSetEntity(indexSetId);
	EntityMeta meta = EntityMeta.fromEntity(indexSetEntry);
	
	// The checks run in order: the row must carry a set id, the requested id must not be -1, the
	// two ids must match, and the row must name a root tree. For example, asking for 5 when the
	// row holds 6 fails the third check.
	if (meta.indexSetId == -1) {
	    throw new RuntimeException("2222 load indexes, isr.index_set_id == -1");
	}
	if (indexSetId == -1) {
	    throw new RuntimeException("2222 load indexes, index_set_id == -1");
	}
	if (indexSetId != meta.indexSetId) {
	    throw new RuntimeException("2222 index_set_id != isr.index_set_id");
	}
	if (meta.rootTreeId == -1) {
	    throw new RuntimeException("2222 isr.root_prt_tree_id == -1");
	}
	
	long rootTreeId = meta.rootTreeId;
	long extra = meta.extra;

	// Opens that set's tree table at the stored root tree, passes extra through, and lists its
	// trees.
	IndexTreeTable isTree = new IndexTreeTable(this.store.getDatabase(), indexSetId, rootTreeId, extra);
	IndexTableData trees = isTree.listTrees();
	return trees;
    }

}
