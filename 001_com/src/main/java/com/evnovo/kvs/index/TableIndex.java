/*
 * Opens the column index of one table: a SingleIndexHandler created with parentId and a single
 * enabled index on PNID over the fields PNID, NAMES and R1, rooted at rootId unless that is -1.
 * Inserts and key lookups lock on store. listAll reads every key through a cursor into
 * ColumnRecords laid out by position.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.index.SingleIndexHandler;
import com.evnovo.kvs.ds.index2.PnidMapper;
import com.evnovo.kvs.index.set.IndexHeader;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;

import java.util.ArrayList;

public class TableIndex {

	public SingleIndexHandler store;
	private final long parentId;
	public static final int NO_PARENT = 0;

	public TableIndex(Datastore2 datastore, long parentId, long rootId) {
		 this.parentId = parentId;
		 String[] names = new String[] { "PNID", "NAMES", "R1"};
		 
		 int numFieldOfRowBlock2 = -1;
		 IndexList indexes = new IndexList(
		 new IndexData[] {
		 new IndexData(0
				 , PnidMapper.map(new String[]{"PNID"}, names)
				 , 0, -1, (byte)numFieldOfRowBlock2)
		 });
		 
		 IndexList indexes2 = new IndexList(indexes.indexData);
		
		 IndexHeader block_0 = new IndexHeader(names, indexes2);
		 // -1 means there is no stored root, so the header keeps the root it was built with.
		 if(rootId != -1) {
			 block_0.setValueAt(0, rootId);
		 }
		 this.store = new SingleIndexHandler(datastore, parentId, block_0, (byte) 2);
		 this.store.controller.indexSet.indexes[0].setEnabled(true);
	}

	public long getParentId() {
		return parentId;
	}

	public com.evnovo.kvs.ksc.KeyIndex getIndex() {
		synchronized (store) {
		return this.store.controller.indexSet.indexes[0];
		}
	}

	public void insert(Entity entity) {
		synchronized (store) {
		this.store.insert(entity);
		}
	}
	
	/**
	 * Passes the lookup result straight to ColumnRecord.fromEntity, with no null check here.
	 */
	public com.evnovo.kvs.index.model.ColumnRecord findRecordById(long id) {
		Entity entity = this.findById(id);
		com.evnovo.kvs.index.model.ColumnRecord result = com.evnovo.kvs.index.model.ColumnRecord.fromEntity(entity);
		return result;
	}

	public NamedColumnHeader listAll() {
		return buildTree();
	}
	
	
		
	/**
	 * records keeps every entry in cursor order, while byPosition holds only entries with position
	 * above 0. E.g. positions 1 and 3 give maxPosition 3, a length-4 array and empty slots 0 and
	 * 2; an empty index gives maxPosition -1 and a zero-length array.
	 */
	private NamedColumnHeader buildTree() {
		synchronized (store) {
		ArrayList<com.evnovo.kvs.index.model.ColumnRecord> recordList = new ArrayList<com.evnovo.kvs.index.model.ColumnRecord>();
		short maxPosition = -1;
		com.evnovo.kvs.ksc.KeyIndex index = this.getIndex();
		com.evnovo.kvs.ksc.KeyCursor cursor = index.cursor();
		while(cursor.hasNext()) {
			IdxKey key = (IdxKey) cursor.next();
			// Each key is resolved back to its full entity through the same index.
			com.evnovo.kvs.index.model.ColumnRecord record = com.evnovo.kvs.index.model.ColumnRecord.fromEntity(this.store.findByKey(key, index));
			if (record.position > maxPosition) {
				maxPosition = record.position;
			}
			recordList.add(record);	
		}
		com.evnovo.kvs.index.model.ColumnRecord[] records = recordList.toArray(new com.evnovo.kvs.index.model.ColumnRecord[recordList.size()]);
		com.evnovo.kvs.index.model.ColumnRecord[] byPosition = new com.evnovo.kvs.index.model.ColumnRecord[maxPosition + 1];
		for (int i=0; i<records.length; i++) {
			com.evnovo.kvs.index.model.ColumnRecord r = records[i];
			if (r.position > 0) {
				byPosition[r.position] = r;
			}
		}
		NamedColumnHeader result = new NamedColumnHeader();
		result.maxPosition = maxPosition;
		result.records = records;
		result.byPosition = byPosition;
		return result;
		}
	}

	public Entity findById(long value) {
		synchronized (store) {
		com.evnovo.kvs.ksc.KeyIndex index = this.getIndex();
		IdxKey key = IdxKeys.of(value);
		
		Entity entity =  this.store.findByKey(key, index);
		return entity;
		}
	}

}
