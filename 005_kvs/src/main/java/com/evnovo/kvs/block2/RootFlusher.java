/*
 * Moves pending root pointers and logged blocks, collected in the owner's shared LogIndexes maps,
 * into their stored places, and then resets the log. flushRoots runs the steps in a fixed order.
 * First, metaOffsets values go into index-context entities as "RP". Next, valueOffsets go into
 * property-tree records as "IDX_ROOT", and type-3 logOffsets go into ancestor-table entities. Then
 * recordOffsets go into fixed pointer-store slots, and each logged block in recordIndex is copied
 * from the log into its bucket. Each map is cleared only after its loop finishes, and IOException
 * surfaces as DataStoreException.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.bucket.Bucket;
import com.evnovo.kvs.index.BlockTable;
import com.evnovo.kvs.index.KeyTable;
import com.evnovo.kvs.index.NameTable;
import com.evnovo.kvs.index.PropTreeTable;
import com.evnovo.kvs.records.NodeInfo;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.print.Test_16_print;

import java.io.IOException;
import java.util.Map;

public final class RootFlusher {


	Test_16_print printer = new Test_16_print( this.store);

	private boolean verbose = false;

	private Datastore2 store;
	private SyncStore owner;
	private LogIndexes state;

	public RootFlusher(Datastore2 store, SyncStore owner) {
		this.store = store;
		this.owner = owner;
		// The maps are read through this reference and cleared here, so pending entries written by
		// the owner and drained by this flusher share one LogIndexes instance.
		this.state = owner.pages.index;
	}

	public final void flushRoots() throws DataStoreException {
		try {

			// The helper calls and loops run in sequence. flush_roots_common reads the tree-id and
			// names-root properties of ancestor entities before the loop below overwrites them, so
			// it opens each PropTreeTable with the values stored before this flush.
			flush_roots_common_8();
			flush_roots_common();

			for (Map.Entry<ByteLongIntKey, Long> entry : state.logOffsets.entrySet()) {

				ByteLongIntKey key = entry.getKey();
				Long loc = entry.getValue();

				byte type = key.getFirst();
				long address = key.getSecond();
				int index = key.getThird();


				// Only key type 3 is handled here. Third-key 0 sets the tree-id root, third-key 1
				// sets the names root, and other keys or missing entities are skipped.
				if (type == 3) {
					Entity record = store.ancestorTable.findById(address);
					if (record != null) {
						//indexName
						if (index == 0) {
							record.set_property("ROOT_PTR_INDEX_SET_TREE_ID", loc);
						}

						//posName
						if (index == 1) {
							record.set_property("ROOT_ROOT_PTR_INDEX_SET_PNAMES", loc);
						}

						store.ancestorTable.putEntity(record);
					}
				}



			}
			// Clearing comes after the loop, so an exception part-way leaves every entry in place
			// for a later call.
			state.logOffsets.clear();

			flush_roots_common_9();

			for (Map.Entry<LongPairKey, LogLocation> entry : state.recordIndex.entrySet()) {

				LongPairKey key = entry.getKey();
				LogLocation value = entry.getValue();

				long ctx = key.getFirst();
				long address = key.getSecond();

				Bucket bucket = store.contextManager.getBucketStore(ctx);

				// value.size packs both the block size and a type id, which NodeInfo splits apart.
				// The stored bytes are then decoded using that id together with NodeInfo.typeOf.
				int blockSize = NodeInfo.sizeOf(value.size);
				int type = NodeInfo.idOf(value.size);

				// The block's bytes are read from the owner's log at the recorded start offset.
				byte[] buf = this.owner.readBytes(value.start, blockSize);

				byte[] block = BlockCodec.decodeBlock(NodeInfo.typeOf(value.size), type, buf);

				// A decoded block is written to its bucket only when its first byte is positive;
				// otherwise the whole flush stops with a RuntimeException.
				if (block[0] > 0) {
					bucket.writeAt(address, block);
				} else {
					throw new RuntimeException("(block[0] <= 0");
				}

				if (Datastore2.logEnabled) {
					bucket.writer.sync();
				}
			}
			state.recordIndex.clear();

			// The log is reinitialised only after every block has been copied out of it, and under
			// the pages lock shared with the owner.
			synchronized (this.owner.pages) {
				this.owner.pages.log.init();
			}

			if (Datastore2.logEnabled) {
				this.owner.pages.log.file.sync();
			}
		} catch (IOException ex) {
			throw new DataStoreException(ex.getMessage(), ex);
		}
	}

	final void flush_roots_common() throws DataStoreException {

		System.out.println("flush_roots_common start");

		final NameTable nameTable = this.store.kindTable;
		final KeyTable keyTable = this.store.keyTable;

		for (Map.Entry<ByteLongIntKey, Long> entry : state.valueOffsets.entrySet()) {
			ByteLongIntKey key = entry.getKey();
			Long idx_root = entry.getValue();

			long nametbl_pname = key.getFirst();
			long nametbl_index_ptr = key.getSecond();
			int index_seq_pos = key.getThird();


			if (this.verbose) {
				System.out.println("flush_roots_common start, 1");
			}
			// nametbl_index_ptr, the second key part, selects the ancestor entity whose two stored
			// roots locate the property tree to update.
			Entity _index_set_info = this.store.ancestorTable.findById(nametbl_index_ptr);

			if (this.verbose) {
				System.out.println("flush_roots_common start, 2");
			}

			final Long index_set_tree_id = (Long) _index_set_info.get_property_value("ROOT_PTR_INDEX_SET_TREE_ID");
			final Long index_set_nametab_root = (Long) _index_set_info.get_property_value("ROOT_ROOT_PTR_INDEX_SET_PNAMES");

			if (this.verbose) {
				System.out.println("flush_roots_common start, 3");
			}

			PropTreeTable index_table = new PropTreeTable(this.store, this.store.ancestorTable.store, nametbl_index_ptr, index_set_tree_id, index_set_nametab_root);

			if (this.verbose) {
				System.out.println("flush_roots_common start, 4");
			}

			// The third key part is the tree id of the record that receives the new IDX_ROOT
			// value.
			Entity record = index_table.findByTreeId(index_seq_pos);

			if (this.verbose) {
				System.out.println("flush_roots_common start, 6");
			}

			record.set_property("IDX_ROOT", idx_root);

			if (this.verbose) {
				System.out.println("flush_roots_common start, 7");
			}

			index_table.putEntity(record);

		}
		state.valueOffsets.clear();

		System.out.println("flush_roots_common end");
	}

	final void flush_roots_common_8() throws DataStoreException {

		System.out.println("flush_roots_common 8b start");


		for (Map.Entry<ByteLongIntKey, Long> entry :state.metaOffsets.entrySet()) {
			ByteLongIntKey key = entry.getKey();
			Long value = entry.getValue();

			long kind_table = key.getFirst();
			long ba = key.getSecond();
			int ket_type = key.getThird();

			if (this.verbose) {
				System.out.println("flush_roots_common 8b start, 1");
			}

			// The second key part selects the index-context entity. The first and third parts are
			// read here but take no part in the update.
			Entity index_set = this.store.indexContext.findById(ba);

			if (this.verbose) {
				System.out.println("flush_roots_common 8b start, 2");
			}

			index_set.set_property("RP", value);

			if (this.verbose) {
				System.out.println("flush_roots_common 8b start, 3");
			}

			this.store.indexContext.putEntity(index_set);


		}
		state.metaOffsets.clear();


		System.out.println("flush_roots_common 8b end");
	}

	final void flush_roots_common_9() throws DataStoreException, IOException {


		final BlockTable bt_table = this.store.entityTable;
		final NameTable nt_table = this.store.kindTable;
		final KeyTable kv_table = this.store.keyTable;

		// Each entry is matched by its first key byte to a table, and by its third part to the
		// layout index of one of that table's indexes. An entry that matches nothing writes no
		// slot but is still cleared below.
		for (Map.Entry<ByteLongIntKey, Long> entry :state.recordOffsets.entrySet()) {

			ByteLongIntKey key = entry.getKey();
			Long value = entry.getValue();

			byte inst = key.getFirst();
			long offset = key.getSecond();
			int index = key.getThird();

			BucketContext bucket = this.store.contextManager.rootBucket;

			// root pointers are kept at fixed offsets of the pointer store
			// entity table
			if (inst == 9) {
				if (index == bt_table.getBidIndex().layout.index) {
					// As an example, an entity-table entry whose index equals the bid index's
					// layout index stores its value at pointer-store offset 144.
					bucket.pointerStore.writeValue(144L, value);
				}

				if (index == bt_table.getBnIndex().layout.index) {
					bucket.pointerStore.writeValue(152L, value);
				}
			}

			// kind table
			if (inst == 0) {
				if (index == nt_table.getNameIndex().layout.index) {
					bucket.pointerStore.writeValue(72L, value);
				}

				if (index == nt_table.getTblIndex().layout.index) {
					bucket.pointerStore.writeValue(80L, value);
				}
			}
			// key table
			if (inst == 1) {
				if (index == kv_table.getStrIndex().layout.index) {
					bucket.pointerStore.writeValue(88L, value);
				}

				if (index == kv_table.getIdIndex().layout.index) {
					bucket.pointerStore.writeValue(96L, value);
				}
			}

			// ancestor table
			if (inst == 4) {
				if (index == this.store.ancestorTable.getIdIndex().layout.index) {
					bucket.pointerStore.writeValue(104L, value);
				}

				if (index == this.store.ancestorTable.getKindIndex().layout.index) {
					bucket.pointerStore.writeValue(112L, value);
				}
			}

			// index context
			if (inst == 7) {
				if (index == this.store.indexContext.getIidIndex().layout.index) {
					bucket.pointerStore.writeValue(128L, value);
				}

				if (index == this.store.indexContext.getNidIndex().layout.index) {
					bucket.pointerStore.writeValue(136L, value);
				}
			}

		}
		state.recordOffsets.clear();

	}
}
