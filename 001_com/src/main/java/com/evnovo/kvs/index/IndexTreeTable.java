/*
 * Holds the tree rows of one index set in a store whose block type is the index set id itself. The
 * columns are TREE_ID, PNID, IDX_PERM, STATE and IDX_ROOT, with a single index on TREE_ID. That
 * index starts at the root tree the caller passes in. listTrees turns every row into an IndexData
 * and returns them in an IndexTableData tagged with the set id and the highest tree id seen.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.index.SingleIndexHandler;
import com.evnovo.kvs.ds.index2.ColumnMapper;
import com.evnovo.kvs.index.meta.TreeRow;
import com.evnovo.kvs.index.set.IndexHeader;
import com.evnovo.kvs.index.set.IndexTableData;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.ksc.IndexCursor;
import com.evnovo.kvs.ksc.KeyCursor;
import com.evnovo.kvs.store.Entity;

import java.util.ArrayList;

public class IndexTreeTable {
    /**
     * State codes index STATE_NAMES, so STATE_NAMES[STATE_READY] is "READY".
     */
    public static final int STATE_NONE = 0;
    public static final byte STATE_EXCLUDED = 1;
    public static final byte STATE_BUILDING = 2;
    public static final byte STATE_READY = 3;
    public static final byte STATE_ERROR = 4;
    
    public static final String[] STATE_NAMES = {"NONE", "EXCLUDED", "BUILDING", "READY", "ERROR"};
    
    public static final int LIMIT = 1000;

    private static final int ROOT_SLOT = 1;
    public SingleIndexHandler store;
    private final long treeId;
    private IndexData[] indexes = null;
    
    public IndexTreeTable(Datastore2 db, long indexSetId, long rootTreeId, long rootPidId) {
	this.treeId = indexSetId;
	String []columnHeader = {"TREE_ID", "PNID", "IDX_PERM", "STATE", "IDX_ROOT"};
	// Using the set id as block type gives each index set's tree rows their own block type.
	long blockType = indexSetId;
	
	
	IndexData[] indexData =  new IndexData[1];
	indexData[0] = new IndexData(0, ColumnMapper.toIndexes(new String[] {"TREE_ID"}, columnHeader), 0, rootTreeId, (byte)-1);
	IndexList indexList = new IndexList(indexData);

	IndexList indexList2 = new IndexList(indexList.indexes);
	
	IndexHeader indexHeader = new IndexHeader(columnHeader, indexList2);
	
	// The root is also set on the header when one exists; -1 keeps the header's default.
	if (rootTreeId != -1) {
	    indexHeader.setRoot(0, rootTreeId);
	}
	
	this.store = new SingleIndexHandler(db, blockType, indexHeader, (byte)3);
	this.store.controller.cursorSet.cursors[0].setEnabled(true);
    }

    public long getTreeId() {
	return this.treeId;
    }
    
    public IndexCursor getTreeIndex() {
	synchronized (this.store) {
	    return this.store.controller.cursorSet.cursors[0];
	}
    }
    
    public void insert(Entity entity) {
	synchronized (this.store) {
	    store.insert(entity);
	}
    }

    public Entity findTreeEntity(long treeId) {
	synchronized (this.store) {
	    IndexCursor indexCursor = getTreeIndex();
	    IdxKey idxKey = IdxKeys.fromRowId(treeId);
	    Entity result = store.findByIdxKey(idxKey, indexCursor);
	    return result;
	}
    }
    
    public IndexTableData listTrees() {
	return buildTreeInfos();
    }
    
    private IndexTableData buildTreeInfos() {
	synchronized (this.store) {
	    ArrayList<IndexData> data = new ArrayList<IndexData>();
	    IndexTreeTable isTree = this;
	    // maxId stays -1 for a set with no tree rows; with trees 0, 2 and 1 it ends at 2.
	    int maxId = -1;
	    IndexCursor indexCursor = isTree.getTreeIndex();
	    KeyCursor keyCursor = indexCursor.keys();
	    while (keyCursor.hasNext()) {
		IdxKey key = (IdxKey)keyCursor.next();
		Entity enn = store.findByIdxKey(key, indexCursor);
		
		TreeRow tr = TreeRow.fromEntity(enn);
		// Rows are copied in the key order of the TREE_ID index.
		IndexData treeInfo = new IndexData(tr.id, tr.columns, tr.parentId, tr.root, tr.type);
		if (treeInfo.id > maxId) {
		    maxId = treeInfo.id;
		}
		data.add(treeInfo);
	    }
	    IndexData[] d = data.toArray(new IndexData[data.size()]);
	    IndexList list = new IndexList(d);
	    IndexTableData table = new IndexTableData(treeId, list);
	    table.maxId = maxId;
	    
	    return table;
	}
    }

}
