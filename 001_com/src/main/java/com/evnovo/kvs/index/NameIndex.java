/*
 * Maintains a persistent catalog in a SingleIndexHandler with two enabled indexes, one keyed by
 * NAME_ID and one by TBL_ID, over records with the fields NAME_ID, TBL_ID, INDEX_ID and PNR. Index
 * roots are restored from the bucket controller's page when present. Lookups by name or id return
 * the stored Entity or a NameRecord, and getTableIndex follows a record's tableId and rootId to a
 * TableIndex that lists its columns. Inserts, lookups and flushes all lock on store.
 */
package com.evnovo.kvs.index;

import com.evnovo.kvs.ds.BucketController;
import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.index.SingleIndexHandler;
import com.evnovo.kvs.ds.index2.PnidMapper;
import com.evnovo.kvs.index.model.NameRecord;
import com.evnovo.kvs.index.set.IndexHeader;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;

public class NameIndex {

	public SingleIndexHandler store;

	/**
	 * Slots in the header's index list: 0 is the NAME_ID index and 1 the TBL_ID index, matching
	 * the IndexData order below.
	 */
	private int nameIndexId = 0;
	private int tblIndexId = 1;

	private Datastore2 dataRoot;

	public NameIndex(Datastore2 dataRoot) {
		this.dataRoot = dataRoot;
		long nameIndexPos = 2L;
		String[] nameIndexNames = new String[] { "NAME_ID" };
		String[] idIndexNames = new String[] { "TBL_ID" };

		int numFieldOfBlock2 = -1;
		String[] allNamesSorted = new String[] { "NAME_ID", "TBL_ID", "INDEX_ID", "PNR" };
		short[] pnid0 = PnidMapper.map(nameIndexNames, allNamesSorted);
		short[] pnid1 = PnidMapper.map(idIndexNames, allNamesSorted);
		IndexList indexes = new IndexList(
				new IndexData[] {
					new IndexData(0, pnid0, 0, -1, (byte) numFieldOfBlock2) // NAME_CONSTRAINT
					, new IndexData(1, pnid1, 0, -1, (byte) numFieldOfBlock2) // TABLE_ID_CONSTRAINT
				});

		IndexHeader indexHeaderBlock = new IndexHeader(allNamesSorted, indexes);

		BucketController controller = dataRoot.tableManager.bucketController();
		controller.page.readLong(64L);
		// root positions of the two indexes, -1 when not yet created
		long nameRootPos = controller.page.readLong(72L);
		long tblRootPos = controller.page.readLong(80L);
		// A stored -1 leaves that slot as IndexHeader built it.
		if (nameRootPos != -1) {
			indexHeaderBlock.setValueAt(nameIndexId, nameRootPos);
		}
		if (tblRootPos != -1) {
			indexHeaderBlock.setValueAt(tblIndexId, tblRootPos);
		}

		store = new SingleIndexHandler(dataRoot, nameIndexPos, indexHeaderBlock, (byte) 0);

		long indexCount = store.controller.indexSet.indexes.length;

		store.controller.indexSet.indexes[nameIndexId].setEnabled(true);
		store.controller.indexSet.indexes[tblIndexId].setEnabled(true);
	}

	public com.evnovo.kvs.ksc.KeyIndex getNameIndex() {
		return store.controller.indexSet.indexes[nameIndexId];
	}

	public com.evnovo.kvs.ksc.KeyIndex getTblIndex() {
		return store.controller.indexSet.indexes[tblIndexId];
	}

	public void insert(Entity entity) {
		synchronized (store) {
			store.insert(entity);
		}
	}

	/**
	 * Expects the id to exist: the found entity is used without a null check, and NAME_ID must
	 * hold a String.
	 */
	public String getNameById(Long id) {
		synchronized (store) {
			String nameRecord = (String) findById(id).get_property("NAME_ID");
			return nameRecord;
		}
	}

	/**
	 * TBL_ID must hold a Long; it is cast and unboxed, so a null entity or null property throws.
	 */
	public long getTblIdByName(String name) {
		synchronized (store) {
			long tblRecord = (long)(Long) findByName(name).get_property("TBL_ID");
			return tblRecord;
		}
	}

	/**
	 * Ids are looked up through the TBL_ID index, not the NAME_ID one.
	 */
	public Entity findById(Long id) {
		synchronized (store) {
			IdxKey key = IdxKeys.of(id);
			return store.findByKey(key, getTblIndex());
		}
	}

	public Entity findByName(String name) {
		synchronized (store) {
			IdxKey key = IdxKeys.of(name);
			com.evnovo.kvs.ksc.KeyIndex index = getNameIndex();
			return store.findByKey(key, index);
		}
	}

	public NameRecord findRecordByName(String name) {
		// Nested locking on store works because Java monitors are reentrant; null comes back when
		// findByName finds nothing.
		synchronized (store) {
		Entity entity = this.findByName(name);
		NameRecord result = null;
		if (entity != null) {
			result = NameRecord.fromEntity(entity);
		}
		return result;
		}
	}

	public NameRecord findRecordById(long id) {
		synchronized (store) {
		Entity entity = this.findById(id);
		NameRecord result = null;
		if (entity != null) {
			result = NameRecord.fromEntity(entity);
		}
		return result;
		}
	}
	
	/**
	 * The name must resolve to a record; its tableId and rootId open the table's column index,
	 * which is then read in full.
	 */
	public NamedColumnHeader getTableIndex(String name) {
		NameRecord tableNameRecord = this.findRecordByName(name);
		TableIndex nameIndex = new TableIndex(dataRoot, tableNameRecord.tableId, tableNameRecord.rootId);
		return nameIndex.listAll();
	}
	
	public NamedColumnHeader getTableIndex(long tableId) {
		NameRecord tableIdRecord = this.findRecordById(tableId);
		TableIndex nameIndex = new TableIndex(dataRoot, tableIdRecord.tableId, tableIdRecord.rootId);
		return nameIndex.listAll();
	}
	
	private boolean containsName(String name) {
		synchronized (store) {
		IdxKey key = IdxKeys.of(name);
		return this.store.controller.contains(key, this.getNameIndex());
		}
	}

	public void flush() {
		synchronized (store) {
		this.store.controller.getRoot().flush();
		}
	}

	public static class NameEntry {
		public String name;
		public long id;
		private int position = -1;

		public NameEntry(String name, long id) {
			super();
			this.name = name;
			this.id = id;
		}

	}

}
