/*
 * Moves what the log has recorded into the datastore's own structures, one LogIndex map per step,
 * and clears each map after its loop finishes. Meta records become an RP property on keyStore
 * entities, and checkpoint records set IDX_ROOT on an index-tree entity. End records (type 3) and
 * begin records (type 2) set R3 and PNR properties, and log records fill pointer slots of the root
 * bucket. Last, every logged block is read back, transcoded and written into its bucket. flushAll
 * runs these steps in a fixed order and then flushes the log.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.DebugFlags;
import com.evnovo.kvs.datastore.PageAccessor;
import com.evnovo.kvs.ds.bucket.Bucket;
import com.evnovo.kvs.ds.exception.RvLogException;
import com.evnovo.kvs.index.BucketStore;
import com.evnovo.kvs.index.IndexTree;
import com.evnovo.kvs.index.KeyTable;
import com.evnovo.kvs.index.NameTable;
import com.evnovo.kvs.record.ExtendedRecord;
import com.evnovo.kvs.record.NodeInfo;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.print.Test_16_print;

import java.util.Map;

public class RootFlusher {

	private boolean debugEnabled = false;
	private Datastore2 controller;
	private KvStore rvLog;
	private LogIndex state;
	Test_16_print printer = new Test_16_print(controller);

	public RootFlusher(Datastore2 controller, KvStore rvLog) {
		this.controller = controller;
		this.rvLog = rvLog;
		// state is captured once here, so it keeps referring to the reader's LogIndex as it was at
		// construction.
		this.state = rvLog.reader.store;
	}
		
	
	private void flushIndexEntries() {
		for(Map.Entry<LongPairKey, RecordVersions> entry : state.pages.entrySet()) {
			LongPairKey key = entry.getKey();
			RecordVersions value = entry.getValue();

			int body_size = NodeInfo.dataOf(value.size);
			int node_level = NodeInfo.levelOf(value.size);
			int node_type = NodeInfo.kindOf(value.size);
			byte[] data = this.rvLog.read(value.offset, body_size);
		}
	}
	
	private void inspectIndexRoots() {
		System.out.println("flush_roots_common start");
		for(Map.Entry<ByteLongIntKey, ExtendedRecord> entry : state.checkpointRecords.entrySet()) {
			ByteLongIntKey key = entry.getKey();
			ExtendedRecord value = entry.getValue();
			
			byte t_type = key.getFirst();
			long t_id = key.getSecond();
			int t_level = key.getThird();
			
			Long id = t_id;
			Entity e_is = controller.indexStore.findById(id);
			Long id_t = (Long) e_is.get_property("R3");
			Long id_f = (Long) e_is.get_property("R4");

		}
		System.out.println("flush_roots_common 444, id: " + Thread.currentThread().getId());
	}
	
	/**
	 * The key's second part is a keyStore entity id; that entity gets the record's tail as RP and
	 * is saved. The map is cleared only after the whole loop, so an exception leaves it intact and
	 * a later flush rewrites entries already saved.
	 */
	private void flushRootPointers() {
		System.out.println("flush_roots_common 8b start");
		for(Map.Entry<ByteLongIntKey, ExtendedRecord> entry : state.metaRecords.entrySet()) {
			ByteLongIntKey key = entry.getKey();
			ExtendedRecord value = entry.getValue();
			
			byte t_type = key.getFirst();
			long t_id = key.getSecond();
			int t_level = key.getThird();
			
			Long id = t_id;
			if(debugEnabled)
			System.out.println("flush_roots_common 8b start, 1");
			Entity e_is = controller.keyStore.getById(id);
			if(debugEnabled)
			System.out.println("flush_roots_common 8b start, 2");
			e_is.set_property("RP", value.tail);
			if(debugEnabled)
			System.out.println("flush_roots_common 8b start, 3");
			controller.keyStore.save(e_is);
		}
		state.metaRecords.clear();
		System.out.println("flush_roots_common 8b end");
	}


	/**
	 * Each key's id must resolve in indexStore, otherwise RvLogException is thrown. Its R3 and R4
	 * values open the IndexTree, and the tree entity whose id is the key's level receives the tail
	 * as IDX_ROOT.
	 */
	private void flushIndexRoots() {
		System.out.println("flush_roots_common start");
		for(Map.Entry<ByteLongIntKey, ExtendedRecord> entry : state.checkpointRecords.entrySet()) {
			ByteLongIntKey key = entry.getKey();
			ExtendedRecord value = entry.getValue();
			
			byte type = key.getFirst();
			long id = key.getSecond();
			int level = key.getThird();
			String log = "frc";
			
			Long entity_id = id;
			if(debugEnabled)
			System.out.println(log + " 1");
			Entity e_is = controller.indexStore.findById(entity_id);
			if(debugEnabled)
			System.out.println(log + " 2");
			if(e_is == null) 
				throw new RvLogException("e_is == null");
			Long id_t = (Long) e_is.get_property("R3");
			Long id_f = (Long) e_is.get_property("R4");
			if(debugEnabled)
			System.out.println(log + " 3");

			IndexTree index_tree = new IndexTree(controller, entity_id, id_t, id_f);
			if(debugEnabled)
			System.out.println(log + " 4");
			Entity e = index_tree.getById(level);
			if(debugEnabled)
			System.out.println(log + " 6");
			e.set_property("IDX_ROOT", value.tail);
			if(debugEnabled)
			System.out.println(log + " 7");
			index_tree.save(e);
			if(debugEnabled)
			System.out.println(log + " 8");
		}
		
		state.checkpointRecords.clear();
		System.out.println("flush_roots_common end");
	}

	// stores the new root offsets of the system indexes at fixed slots of the root page
	private void flushRootOffsets() {
		BucketStore bucket_index = controller.queryStore;
		NameTable root_table = controller.rootTable;
		KeyTable type_index = controller.kindIndex;
		
		for(Map.Entry<ByteLongIntKey, ExtendedRecord> entry : state.logRecords.entrySet()) {
			ByteLongIntKey key = entry.getKey();
			ExtendedRecord value = entry.getValue();

			byte t_type = key.getFirst();
			long t_id = key.getSecond();
			int t_level = key.getThird();
			
			// The root bucket is fetched again for every entry. A record is matched by its type
			// (9, 0, 1, 4 or 7) and by comparing its level with the index number of one of the two
			// indexes of the matching store; the tail goes to the slot paired with that index. For
			// example, type 7 with the keyStore id tree's index lands in slot 128. Keys matching
			// no case are dropped when the map is cleared.
			PageAccessor block1 = controller.tableStore.getRootBucket();
			
			if(t_type == 9) {
				if(t_level == bucket_index.getIdIndex().getIndex()) 
					block1.pointerTable.putPointer(144, value.tail);
				if(t_level == bucket_index.getNameIndex().getIndex()) 
					block1.pointerTable.putPointer(152, value.tail);				
			}
			if(t_type == 0) {
				if(t_level == root_table.getFirstIndex().getIndex())					
					block1.pointerTable.putPointer(72, value.tail);			    	
				if(t_level == root_table.getSecondIndex().getIndex())			
					block1.pointerTable.putPointer(80, value.tail);			    	
			}
			if(t_type == 1) {
				if(t_level == type_index.getKeyStrIndex().getIndex()){
					long pos = value.tail;					
					block1.pointerTable.putPointer(88, pos);
				}
				if(t_level == type_index.getKeyIdIndex().getIndex()){
					long pos = value.tail;					
					block1.pointerTable.putPointer(96, pos);						    	
				}					    			    	
			}
			
			if(t_type == 4) {
				if(t_level == controller.indexStore.getIsIdIndex().getIndex()){
					long pos = value.tail;					
					block1.pointerTable.putPointer(104, pos);						    	
				}
				if(t_level == controller.indexStore.getKeyIndex().getIndex()) {
					long pos = value.tail;					
					block1.pointerTable.putPointer(112, pos);						    				    	
				}
			}

			if(t_type == 7) {
				if(t_level == controller.keyStore.getIdTree().getIndex()){
					long pos = value.tail;					
					block1.pointerTable.putPointer(128, pos);						    	
				}
				if(t_level == controller.keyStore.getNameTree().getIndex()) {
					long pos = value.tail;					
					block1.pointerTable.putPointer(136, pos);						    				    	
				}
			}
		}
		state.logRecords.clear();
	}
	
	/**
	 * Only type 2 keys are handled. The rootTable entity with the key's id gets PNR set to the
	 * tail only at level 0, yet it is reinserted at any level. Missing entities and other types
	 * are skipped, and the map is cleared either way.
	 */
	private void flushPnrEntries() {
		for(Map.Entry<ByteLongIntKey, ExtendedRecord> entry : state.beginRecords.entrySet()) {
			ByteLongIntKey key = entry.getKey();
			ExtendedRecord value = entry.getValue();

			byte t_type = key.getFirst();
			long t_id = key.getSecond();
			int t_level = key.getThird();
			
			if(t_type == 2) {
				Entity t_index = controller.rootTable.findEntityById(t_id);
				if(t_index != null){
					if(t_level == 0){
						t_index.set_property("PNR", value.tail);
	    			}
					
					controller.rootTable.insertEntity(t_index);
				}
			}
		}
		state.beginRecords.clear();
	}
	
	/**
	 * Same pattern for type 3 keys against indexStore: R3 is set only at level 0, but the found
	 * entity is saved at every level.
	 */
	private void flushR3Entries() {
		for(Map.Entry<ByteLongIntKey, ExtendedRecord> entry : state.endRecords.entrySet()) {
			ByteLongIntKey key = entry.getKey();
			ExtendedRecord value = entry.getValue();

			byte t_type = key.getFirst();
			long t_id = key.getSecond();
			int t_level = key.getThird();
			
			if(t_type == 3) {
				Entity t_index = controller.indexStore.findById(t_id);
				if(t_index != null){
					if(t_level == 0){
						t_index.set_property("R3", value.tail);
	    			}
					controller.indexStore.save(t_index);
				}
			}
		}
		state.endRecords.clear();
	}

	/**
	 * flushIndexRoots runs before flushR3Entries, so index trees are opened with the R3 values
	 * stored before this flush's end records apply. Blocks are written only after all root
	 * updates, and the log is flushed last. If a step fails, maps drained by earlier steps stay
	 * cleared, while the failing step's map and all later ones are kept.
	 */
	public void flushAll() {
		try {
			flushRootPointers();
			flushIndexRoots();
			flushR3Entries();
			flushPnrEntries();
			flushRootOffsets();
			flushBlocks();
			rvLog.flush();
	
			
			if (DebugFlags.FLAG_B) {
				rvLog.reader.logFile.primaryFile.sync();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RvLogException(ex);
		}
	}
	


	
	/**
	 * The page key names a bucket and a block. The value's size packs body length, level and kind,
	 * which decide how the body read at value.offset is transcoded. A result whose first byte is
	 * zero or negative aborts the flush with pages not cleared.
	 */
	private void flushBlocks() {
		for(Map.Entry<LongPairKey, RecordVersions> entry : state.pages.entrySet()) {
			LongPairKey key = entry.getKey();
			RecordVersions value = entry.getValue();
			
			long bucketID = key.getFirst();
			long blockID = key.getSecond();
			Bucket t_bucket = controller.tableStore.getBucketStore(bucketID);
			int body_size = NodeInfo.dataOf(value.size);
			int node_level = NodeInfo.levelOf(value.size);
			int node_type = NodeInfo.kindOf(value.size);
			byte[] data = this.rvLog.read(value.offset, body_size);
			byte[] block = BlockSerializer.transcodeBlock(node_type, node_level, data);
			if(block[0] <= 0) 
				throw new RvLogException("(block[0] <= 0");

			t_bucket.writeBlock(blockID, block);
			
			// With FLAG_B set, the bucket's store is closed after every single block write.
			if (DebugFlags.FLAG_B) {
				t_bucket.store.close();
			}
		}
		state.pages.clear();
	}



}
