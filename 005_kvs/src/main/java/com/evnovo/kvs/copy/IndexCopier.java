/*
 * Copies index-set metadata from a source datastore into a target, along with the trees each set
 * owns. copyIndexes scans the ancestor table. For each index set it copies every property index
 * through copyIndexSets, then copies the set's two property trees, then rewrites the set's own
 * record with the new tree roots put in. Each rewritten record gets a new target pointer, which
 * targetMap stores against the source pointer. Last, the table's id tree and kind tree are copied
 * and their roots are written to the target pointer store. indexTreeCopier, kvTreeCopier and
 * targetMap must be assigned first.
 */
package com.evnovo.kvs.copy;

import com.evnovo.kvs.block2.ByteLongIntKey;
import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.StoreHandle;
import com.evnovo.kvs.ds.file.FileHeader;
import com.evnovo.kvs.ds.index.AbstractIndex;
import com.evnovo.kvs.ds.index.UpsertIndex;
import com.evnovo.kvs.index.IdxKeys;
import com.evnovo.kvs.index.PropTreeTable;
import com.evnovo.kvs.index.PropertyDef;
import com.evnovo.kvs.index.meta.IndexSetRecord;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.BTree;
import com.evnovo.kvs.cursor.Cursor;
import com.evnovo.kvs.cursor.CursorBase;
import com.evnovo.kvs.cursor.IndexCursor;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.print.PrintEntityByOffset;

import java.io.IOException;

public final class IndexCopier {

	private PrintEntityByOffset printer;
	private Datastore2 sourceController;
	private Datastore2 targetController;

	public TreeCopySession indexTreeCopier;
	public TreeCopySession kvTreeCopier;
	public StoreHandle offsetMap;
	public StoreHandle targetMap;

	/**
	 * Both write into the target root bucket: sourceRemapper rewrites property-index records and
	 * targetRemapper rewrites index-set records.
	 */
	private ReferenceRemapper sourceRemapper;
	private OverrideRemapper targetRemapper;

	public IndexCopier(Datastore2 source, Datastore2 dest) throws IOException {
		this.printer = new PrintEntityByOffset();

		this.sourceController = source;
		this.targetController = dest;

		BucketContext sourceStore = this.sourceController.contextManager.rootBucket;
		BucketContext targetStore = this.targetController.contextManager.rootBucket;

		this.sourceRemapper = new ReferenceRemapper(sourceStore, targetStore);
		this.targetRemapper = new OverrideRemapper(sourceStore, targetStore);
	}

	public final void copyIndexes() throws DataStoreException, IOException {
		long entity_count = 0;
		long kind_count = 0;

		IndexCursor cur = sourceController.ancestorTable.tree.getCurrent();

		{
			AbstractIndex index = sourceController.ancestorTable.tree;
			Cursor cursor = cur.newScanCursor();

			while (cursor.hasNext()) {
				IdxKey k1 = (IdxKey) cursor.next();
				Entity index_set = index.lookup(k1, cur);

				Key k0 = index_set.get_key();

				Object o_name_id_1 = k0.get_name_id();
				// An index-set entity whose key has no name or id stops the whole copy with an
				// unchecked exception.
				if (o_name_id_1 == null) {
					throw new RuntimeException("(o_name_id_1 == null)");
				}
				IndexSetRecord rec = new IndexSetRecord(index_set);

				// Stays empty when the set has no id tree, so such a set adds nothing to
				// entity_count.
				int[] kids = new int[0];

				// Cached pending roots are looked up under the set id, with 0 for the id tree and
				// 1 for the names tree; null means nothing is cached.
				ByteLongIntKey ts_idxkey = new ByteLongIntKey((byte) 3,
						rec.indexSetId, 0);

				Long ptr_ts_id_tree = sourceController.rvLog.getCachedTs(ts_idxkey);

				final ByteLongIntKey p2 = new ByteLongIntKey((byte) 3, rec.indexSetId,
				    1);
				Long ptr_p2 = sourceController.rvLog.getCachedTs(p2);

				long ts_id_tree = rec.rootPtrTreeId;
				long ts_p2 = rec.rootPnames;

				// pending links take precedence over the stored roots
				if (ptr_ts_id_tree != null) {
					ts_id_tree = ptr_ts_id_tree;
				}
				if (ptr_p2 != null) {
					ts_p2 = ptr_p2;
				}
				
				// -1 means the set has no id tree. Then no tree is copied, and the current roots
				// go into the override unchanged.
				if (ts_id_tree != -1) {
					UpsertIndex ts_controller = sourceController.pageTable
					    .openEntityCursor(rec);
					BucketContext sourceStore = sourceController.contextManager.rootBucket;
					final PropTreeTable p = new PropTreeTable(sourceController, sourceStore, 
					    rec.indexSetId, rec.rootPtrTreeId, rec.rootPnames);

					// The property index trees are copied first; the copies of the two property
					// trees then give the new roots held in ts_id_tree and ts_p2.
					kids = copyIndexSets(ts_controller, p);

					IndexCursor cp1 = p.getPropTreeIndex();
					IndexCursor cp2 = p.getPropNamesIndex();

					ts_id_tree = kvTreeCopier.copyTree(cp1);
					ts_p2 = kvTreeCopier.copyTree(cp2);
				}

				// The override is keyed by column position because the remapper matches each
				// entry's pageIndex against it.
				int PTR_ROOT_INDEX_SET_TREE_ID = sourceController.ancestorTable.tree.indexOf("ROOT_PTR_INDEX_SET_TREE_ID");
				int PTR_ROOT_INDEX_SET_TREE_PNAMES = sourceController.ancestorTable.tree.indexOf("ROOT_ROOT_PTR_INDEX_SET_PNAMES");

				final IntMap override = new IntMap();
				override.put(PTR_ROOT_INDEX_SET_TREE_ID, ts_id_tree);
				override.put(PTR_ROOT_INDEX_SET_TREE_PNAMES,
				    ts_p2);

				long offset = 0;
				CursorBase entityCur = sourceController.ancestorTable
				    .getIdIndex();
				IdxKey key = IdxKeys.forLong(rec.indexSetId);

				entityCur.put(key);
				// The source pointer is taken from key.ptr_entity after put on the id index.
				offset = key.ptr_entity;

				long ptr_entity = offset;

				// Turns the pointer into the record's block offset in the source entity file.
				offset = sourceController.contextManager.rootBucket.readPointer(offset);

				FileHeader o_ets8 = sourceController.contextManager.rootBucket.entityFile.readBlock(offset);

				// Writes the set record into the target with both roots replaced and returns its
				// block offset; the block then gets a new target pointer.
				offset = targetRemapper.remap(o_ets8, override);
				offset = targetController.contextManager.rootBucket.pointerStore.allocate(offset);

				this.targetMap.writeValue(ptr_entity, offset);

				// rec.indexType must be 0 to 3, the size of indexTypeCounts; any other value
				// throws ArrayIndexOutOfBoundsException.
				this.indexTreeCopier.stats.indexTypeCounts[rec.indexType] += 1;

				entity_count += kids.length;
				kind_count += 1;
			}
			// indexes counts index sets, while index_sets sums the property indexes of all sets.
			this.indexTreeCopier.stats.indexes = kind_count;
		}
		this.indexTreeCopier.stats.index_sets = entity_count;

		// With no index sets the id tree and kind tree are not copied, and the target slots 104
		// and 112 are left as they are.
		if (kind_count == 0) {
			return;
		}

		IndexCursor index1 = sourceController.ancestorTable.getIdIndex();
		IndexCursor index2 = sourceController.ancestorTable.getKindIndex();

		long new_id_tree_root = 0;
		long new_k_tree_root = 0;
		new_id_tree_root = this.kvTreeCopier.copyTree(index1);
		new_k_tree_root = this.kvTreeCopier.copyTree(index2);

		BucketContext targetStore = targetController.contextManager.rootBucket;
		targetStore.pointerStore.writeValue(104L, new_id_tree_root);
		targetStore.pointerStore.writeValue(112L, new_k_tree_root);
	}

	/**
	 * Names for indexType values 0 to 3, in the slot order of indexTypeCounts.
	 */
	public static String[] INDEX_TYPE_NAMES = { "nONE", "KIND", "KEY", "ANCESTOR" };

	/**
	 * Copies each property index of one set and rewrites its record in the target. For column i it
	 * finds the property-index entity by the column's tree id and reads its IDX_ROOT, using a
	 * cached pending root instead if one exists. It copies that tree when a cursor exists, then
	 * writes the record with IDX_ROOT replaced and maps the old pointer to the new one in
	 * targetMap. The caller uses only the length of the returned array, which is one slot per
	 * cursor.
	 */
	private final int[] copyIndexSets(final AbstractIndex ts_controller, final PropTreeTable property_indexes)
			throws IOException, DataStoreException {
		int[] kids = new int[ts_controller.controller.cursors.length];
		for (int i = 0; i < ts_controller.controller.cursors.length; i++) {
			IndexCursor ksc = ts_controller.controller.cursors[i];
			PropertyDef p_index = ts_controller.getColumn(i);
			long ts_idx_tree = p_index.index;

			Entity ts_idx = property_indexes.findByTreeId(ts_idx_tree);

			// Unboxing throws NullPointerException when no entity is found or it has no IDX_ROOT
			// value.
			long ts_idx_tree_id = (Long) ts_idx.get_property_value("IDX_ROOT");
			ByteLongIntKey index_link = ts_controller.controller.buildKey(i);

			Long link = sourceController.rvLog.getCachedTs(index_link);
			if (link != null) {
				ts_idx_tree_id = link;
			}

			if (ts_idx_tree_id != -1) {
				// A -1 root or a null cursor skips the copy, so the current root value is written
				// as it is.
				if (ksc != null) {
					// The cursor's layout must name the same tree as the column definition; a
					// mismatch aborts the copy.
					if (!(ksc.layout.treeId == p_index.treeId)) {
						throw new RuntimeException("ksc.get_tree_id() != ts_controller.index_set.get_index_data(i).tree_id");
					}

					// A root whose id equals BTree.DEFAULT_TYPE is not copied, and its root value
					// is kept.
					if (ksc.tree.pageSource.root.id != BTree.DEFAULT_TYPE) {
						ts_idx_tree_id = indexTreeCopier.copyTree(ksc);
					}
				}
			}
			IntMap override = new IntMap();

			int IDX_ROOT = property_indexes.tree.indexOf("IDX_ROOT");

			override.put(IDX_ROOT, ts_idx_tree_id);

			long offset = 0;
			CursorBase entityCur = property_indexes.getPropTreeIndex();
			property_indexes.getPropNamesIndex();
			IdxKey key = IdxKeys.forLong(ts_idx_tree);

			entityCur.put(key);
			offset = key.ptr_entity;

			long key2 = offset;

			offset = sourceController.contextManager.rootBucket.readPointer(offset);

			FileHeader o_ets8 = sourceController.contextManager.rootBucket.entityFile.readBlock(offset);

			// Property-index records go through sourceRemapper, with IDX_ROOT replaced by the
			// chosen root.
			offset = sourceRemapper.remap(o_ets8, override);
			offset = targetController.contextManager.rootBucket.pointerStore.allocate(offset);
			this.targetMap.writeValue(key2, offset);
		}
		return kids;
	}
}
