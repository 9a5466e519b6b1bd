/*
 * Moves changes held in the log manager's pending-writes cache into the datastore. flush runs
 * fixed steps in order: entity pointers from bucketEightRoots, index roots kept in index tree
 * entities, R3 and PNR properties, root-table pointers at fixed offsets of the system bucket
 * header, and finally every cached block, which is read back from the log, decoded and written to
 * its bucket file. Each of these steps walks one map of the shared PendingWrites and clears it
 * once its loop completes, and the manager's own flushCache runs last. Any failure is printed and
 * rethrown as RvLogException.
 */
package com.evnovo.kvs.codec;

import com.evnovo.kvs.block.BlockType;
import com.evnovo.kvs.block.LogEntry;
import com.evnovo.kvs.ds.BucketController;
import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.FlushOptions;
import com.evnovo.kvs.ds.bucket.BucketFile;
import com.evnovo.kvs.ds.exception.RvLogException;
import com.evnovo.kvs.index.BucketRegistry;
import com.evnovo.kvs.index.IndexTreeTable;
import com.evnovo.kvs.index.KeyTable;
import com.evnovo.kvs.index.NameIndex;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.print.Test_16_print;

import java.util.Map;

public class RvLogFlusher {

	/**
	 * Only ever false here, so the numbered trace prints in the flush steps stay off.
	 */
	private boolean autoFlushEnabled = false;
	private Datastore2 store;
	private RvLogManager manager;

	private PendingWrites cache;
	
	Test_16_print printer = new Test_16_print(this.store);
	
	public RvLogFlusher(Datastore2 controller, RvLogManager manager) {
		
		this.store = controller;
		this.manager = manager;
		// Takes the PendingWrites held inside the manager's cache; these are the maps the flush
		// steps drain.
		this.cache = manager.cache.cache;
		
	}
	
	
	
	private void flushCacheEntries() {
		
		for (Map.Entry<KeyId, EntryLocation> entry : this.cache.blocks.entrySet()) {
			KeyId key = entry.getKey();
			EntryLocation value = entry.getValue();
			int _size = BlockType.size(value.info);
			int _crc = BlockType.resultSize(value.info);
			int _type = BlockType.type(value.info);
			
			byte[] data = manager.readBytes(value.offset, _size);
		}
	}


	private void flushRootsCommon() {
		System.out.println("flush_roots_common start");
		
		NameIndex nameIndex = store.rootTableDumper;
		KeyTable keyTable = store.statsReport;
		
		for (Map.Entry<MetaRecord, LogEntry> entry : cache.indexRoots.entrySet()) {
			
			MetaRecord key = entry.getKey();
			LogEntry value = entry.getValue();
			
			byte _type = key.getType();
			long id = key.getId();
			int index_id = key.getIndexId();

			Long i_id = id;
			
			Entity e_is = store.keyQuery.find(i_id);
			
			Long _RK = (Long) e_is.get_property("R3");
			Long _RV = (Long) e_is.get_property("R4");
			
			Integer number_of_indexes = null;
		}
		System.out.println("flush_roots_common 444, id: " + Thread.currentThread().getId());

	}
	

	/**
	 * For each entry, looks up the entity by the key's id through storeHandler, stores the logged
	 * pointer as its RP property and updates it.
	 */
	private void flushRootsBucketEight() {

		System.out.println("flush_roots_common 8b start");


		for (Map.Entry<MetaRecord, LogEntry> entry : cache.bucketEightRoots.entrySet()) {
			MetaRecord key = entry.getKey();
			LogEntry value = entry.getValue();

			byte _type = key.getType();
			long id = key.getId();
			key.getIndexId();
     
			Long i_id = id;
				
			if (autoFlushEnabled) {
				System.out.println("flush_roots_common 8b start, 1");
			}
			
			Entity e_is = store.storeHandler.find(i_id);
			
			if (autoFlushEnabled) {
				System.out.println("flush_roots_common 8b start, 2");
			}
			
			e_is.set_property("RP", value.pointer);
			
			if (autoFlushEnabled) {
				System.out.println("flush_roots_common 8b start, 3");
			}
			
			store.storeHandler.update(e_is);
					
		}
		
		// Cleared only after every entry has been applied, so an exception mid-loop leaves the
		// whole map in place.
		cache.bucketEightRoots.clear();
		
		System.out.println("flush_roots_common 8b end");

	}
	
	
	/**
	 * Each key's id names an entity in keyQuery whose R3 and R4 properties open the IndexTreeTable
	 * holding the index. The tree entry found by the key's index id then receives the logged
	 * pointer as IDX_ROOT and is updated through the tree.
	 */
	private void flushIndexRoots() {
		
		System.out.println("flush_roots_common start");

		NameIndex nameIndex = store.rootTableDumper;
		KeyTable keyTable = store.statsReport;
		
		for (Map.Entry<MetaRecord, LogEntry> entry : cache.indexRoots.entrySet()) {
			MetaRecord key = entry.getKey();
			LogEntry value = entry.getValue();

			byte _type = key.getType();
			long id = key.getId();
			int index_id = key.getIndexId();
     

			Long i_id = id;

			String prefix = "frc";

			if (autoFlushEnabled) {
				System.out.println(prefix + " 1");
			}
			
			Entity e_is = store.keyQuery.find(i_id);

			if (autoFlushEnabled) {
				System.out.println(prefix + " 2");
			}

			
			// The tree cannot be opened without the owner's R3 and R4, so a missing owner fails
			// the whole flush.
			if (e_is == null) {
				throw new RvLogException("e_is == null");
			}
			
			Long _RK = (Long) e_is.get_property("R3");
			Long _RV = (Long) e_is.get_property("R4");
			
			if (autoFlushEnabled) {
				System.out.println(prefix + " 3");
			}

			
			IndexTreeTable indexTree = new IndexTreeTable(store, i_id, _RK, _RV);
			
			if (autoFlushEnabled) {
				System.out.println(prefix + " 4");
			}
			

			Entity entity = indexTree.find(index_id);
			
			if (autoFlushEnabled) {
				System.out.println(prefix + " 6");
			}

			
			entity.set_property("IDX_ROOT", value.pointer);
			
			if (autoFlushEnabled) {
				System.out.println(prefix + " 7");
			}
			
			indexTree.update(entity);
					
			if (autoFlushEnabled) {
				System.out.println(prefix + " 8");
			}

		}
		
		cache.indexRoots.clear();
		
		System.out.println("flush_roots_common end");

	}
	
	/**
	 * Writes root-table pointers into the system bucket header. The key type picks the owning
	 * structure, and the key's index id must equal that structure's primary or secondary tree id.
	 * Example: type 0 with the name index's secondary tree id writes the pointer as a long at
	 * offset 80. Keys that match no case are still dropped when the map is cleared.
	 */
	private void flushBlockPointers() {
		
		BucketRegistry col_S_s = store.entityAccess;
		NameIndex nameIndex = store.rootTableDumper;
		KeyTable keyTable = store.statsReport;

		for (Map.Entry<MetaRecord, LogEntry> entry : cache.blockPointers.entrySet()) {

			MetaRecord key = entry.getKey();
			LogEntry value = entry.getValue();

			byte _type = key.getType();
			long id = key.getId();
			int root_table_id = key.getIndexId();

			// The system bucket is fetched again for each entry.
			BucketController bucketControllerSys = store.tableManager.getSystemBucket();

			// each root table pointer has a fixed offset in the system bucket header
			if (_type == 9) {

				if (root_table_id == col_S_s.getNameIndex().getTableId()) {
					bucketControllerSys.header.writeLong(144L, value.pointer);
				}
				if (root_table_id == col_S_s.getIdIndex().getTableId()) {
					bucketControllerSys.header.writeLong(152L, value.pointer);
				}
			}
			

			if (_type == 0) {
				if (root_table_id == nameIndex.getPrimaryTree().getTableId()) {
					bucketControllerSys.header.writeLong(72L, value.pointer);
				}
				if (root_table_id == nameIndex.getSecondaryTree().getTableId()) {
					bucketControllerSys.header.writeLong(80L, value.pointer);
				}
			}
			
			if (_type == 1) {
				
				if (root_table_id == keyTable.getPrimaryTree().getTableId()) {
					bucketControllerSys.header.writeLong(88L, value.pointer);
				}
				if (root_table_id == keyTable.getSecondaryTree().getTableId()) {
					bucketControllerSys.header.writeLong(96L, value.pointer);
				}
			}
			
			
			if (_type == 4) {
				if (root_table_id == store.keyQuery.getPrimaryTree().getTableId()) {
					bucketControllerSys.header.writeLong(104L, value.pointer);
				}
				if (root_table_id == store.keyQuery.getSecondaryTree().getTableId()) {
					bucketControllerSys.header.writeLong(112L, value.pointer);
				}
			}
			
			
			if (_type == 7) {
				if (root_table_id == store.storeHandler.getPrimaryTree().getTableId()) {
					bucketControllerSys.header.writeLong(128L, value.pointer);
				}
				if (root_table_id == store.storeHandler.getSecondaryTree().getTableId()) {
					bucketControllerSys.header.writeLong(136L, value.pointer);
				}
			}
		}
		
		cache.blockPointers.clear();

	}

	
	
	/**
	 * Handles only type 2 keys, looking up the rootTableDumper entity by id. The entity is updated
	 * whenever it exists, but PNR is set only when the index id is 0. Other types and missing
	 * entities are skipped, and the map is cleared either way.
	 */
	private void flushPnrRoots() {

		for (Map.Entry<MetaRecord, LogEntry> entry : cache.pnrRoots.entrySet()) {

			MetaRecord key = entry.getKey();
			LogEntry value = entry.getValue();

			byte _type = key.getType();
			long id = key.getId();
			int index_id = key.getIndexId();

			if (_type == 2) {

				Entity e_is = store.rootTableDumper.find(id);

				if (e_is != null) {

					if (index_id == 0) {
						e_is.set_property("PNR", value.pointer);
					}

					store.rootTableDumper.update(e_is);
				}
			}

		}

		cache.pnrRoots.clear();

	}

	
	/**
	 * Mirrors flushPnrRoots for type 3 keys: the keyQuery entity gets the logged pointer as R3
	 * when the index id is 0, and the map is cleared afterwards.
	 */
	private void flushR3Roots() {
		for (Map.Entry<MetaRecord, LogEntry> entry : cache.r3Roots.entrySet()) {

			MetaRecord key = entry.getKey();
			LogEntry value = entry.getValue();

			byte _type = key.getType();
			long id = key.getId();
			int index_id = key.getIndexId();

			if (_type == 3) {

				Entity e_is = store.keyQuery.find(id);

				if (e_is != null) {

					if (index_id == 0) {
						e_is.set_property("R3", value.pointer);
					}

					store.keyQuery.update(e_is);
				}
			}

		}

		cache.r3Roots.clear();
	}
	

	public void flush() {
		
		try {

			// Root and pointer updates are applied before any block is written, and the manager's
			// flushCache runs only after every map has been drained.
			flushRootsBucketEight();
			flushIndexRoots();
			flushR3Roots();
			flushPnrRoots();
			flushBlockPointers();
			flushBlocks();
			manager.flushCache();

			// With forceSync set, the log's primary handle is flushed once after all steps.
			if (FlushOptions.forceSync) {
				manager.cache.index.primaryFile.flush();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new RvLogException(e);
		}

	}
	

	/**
	 * For each cached block, the entry's info gives the stored size, result size and type. The
	 * stored bytes are read from the log at the entry's offset, decoded, and written to the bucket
	 * file named by the key's bucket id, at the key's block id.
	 */
	private void flushBlocks() {

		for (Map.Entry<KeyId, EntryLocation> entry : cache.blocks.entrySet()) {

			KeyId key = entry.getKey();
			
			EntryLocation value = entry.getValue();

			long bucket_id = key.getBucketId();
			long block_id = key.getBlockId();
			
			BucketFile bucket_file = store.tableManager.getBucketFile(bucket_id);

			int block_size = BlockType.size(value.info);
			int result_size = BlockType.resultSize(value.info);
			int _type = BlockType.type(value.info);

			byte[] block_with_type = manager.readBytes(value.offset, block_size);
			
			byte[] block = BlockWriter.decodeBlock(_type, result_size, block_with_type);
			

			// A decoded block whose first byte is zero or negative stops the flush before it is
			// written. Blocks already written earlier in the loop stay written, and the map is not
			// cleared.
			if (block[0] <= 0) {
				throw new RvLogException("(block[0] <= 0");
			}

			bucket_file.writeBlock(block_id, block);
			
			// With forceSync set, each bucket file is flushed right after its block is written,
			// rather than once at the end.
			if (FlushOptions.forceSync) {
				bucket_file.file.flush();
			}

		}

		cache.blocks.clear();

	}

}
