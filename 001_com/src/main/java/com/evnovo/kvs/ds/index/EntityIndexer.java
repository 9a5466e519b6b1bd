/*
 * Maintains index entries for entities kept in a registry. prepareChange decides whether an
 * incoming entity is new or already stored, writes it and returns an IndexChange. The caller then
 * passes that change to applyChange, which puts the primary key in the bucket, and to
 * updateIndexes, which hands the old and new per-index keys to the IndexController. The controller
 * and its IndexContext are built once in the constructor, together with the index cursors, and
 * every later read and write goes through them.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.build.BuildInput;
import com.evnovo.kvs.codec.MetaRecord;
import com.evnovo.kvs.ds.BucketController;
import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.IndexChange;
import com.evnovo.kvs.ds.PartitionAllocator;
import com.evnovo.kvs.ds.index2.PropertyIds;
import com.evnovo.kvs.ds.stats.Stats;
import com.evnovo.kvs.index.ColumnHeader;
import com.evnovo.kvs.index.IdxKeys;
import com.evnovo.kvs.index.NamedColumnHeader;
import com.evnovo.kvs.index.set.IndexTableData;
import com.evnovo.kvs.index.set.IndexView;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.EntityNotFoundException;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.PropertyValue;

import java.util.Map;

public class EntityIndexer {

	/**
	 * Owns the IndexContext and the cursor array built in the constructor; entity reads, writes
	 * and key computation in this class all go through it.
	 */
	public IndexController controller;
	private byte kind = -1;

	public EntityIndexer(Datastore2 database, BuildInput input, BucketController properties, IndexTableData indexSet,
			NamedColumnHeader columnHeader, byte state) {
		this.kind = state;

		IndexContext subset = new IndexContext(database, properties, indexSet, columnHeader);
		this.controller = new IndexController(subset);

		// Build the index cursors.
		IndexBuilder builder = new IndexBuilder(this);
		// The controller must exist before the builder runs, because the cursors are stored on it.
		// A build that yields no cursors is rejected at once.
		controller.indexes.entries = builder.build(subset, input);
		if (controller.indexes.entries.length == 0)
			throw new RuntimeException("(idx_controller.idx.length == 0)");
	}

	public Datastore2 getDatabase() {
		return controller.context.getDatabase();
	}

	public IndexView getIndexSpec() {
		return controller.context.getSpec();
	}

	public long getCount() {
		return getIndexSpec().getCounter();
	}

	private byte getKind() {
		return kind;
	}

	private boolean isIndexed() {
		return kind == 6 || kind == 5 || kind == 8;
	}

	public MetaRecord getIndexState(int x) {
		final byte k = getKind();
		final long cnt = getCount();
		final int idxId = controller.context.getIndexEntry(x).indexId;
		return new MetaRecord(k, cnt, idxId);
	}

	/**
	 * Registers the controller with the database monitor.
	 */
	public void commit() {
		getDatabase().monitor.register(controller);
	}

	/**
	 * Inserts the key of the change into the bucket.
	 */
	public void applyChange(IndexChange ic) {
		// -1 marks a key that carries no entity pointer, and such a key is refused before the
		// bucket is touched; removeKey applies the same check.
		if (ic.key.ptr_entity == -1)
			throw new RuntimeException("ik.new_e_ptr == -1");
		// Insert new index key into index table
		controller.getBucket().insert(ic.key);
	}

	public void removeKey(IdxKey ik) {
		if (ik.ptr_entity == -1)
			throw new RuntimeException("ik.new_e_ptr == -1");
		controller.getBucket().remove(ik);
	}

	public void updateIndexes(IndexChange ic) {
		controller.applyUpdate(ic.update, ic.oldKeys, ic.newKeys, ic.propertyIds);
	}

	public IdxKey[] findIndexKeys(IdxKey key) {
		IdxKey[] keys = null;
		final long ptr = key.ptr_entity;
		// Only positive pointers are read. For 0 or the -1 marker the method returns null, not an
		// empty array.
		if (ptr > 0) {
			final Entity entity = controller.context.registry.readEntity(ptr, controller.context.propertyMap);
			keys = controller.computeKeys(entity, ptr);
		}
		return keys;
	}

	public Entity findEntity(Key key) throws EntityNotFoundException {
		final IdxKey ik = IdxKeys.fromKey(key);

		controller.getBucket().lookup((AKey) ik);

		// The pointer is read back from ik after the bucket lookup. Any value not above 0 ends in
		// EntityNotFoundException.
		final long ptr = ik.ptr_entity;
		if (ptr > 0) {
			return controller.context.registry.readEntity(ptr, controller.context.propertyMap);
		} else
			throw new EntityNotFoundException("entity not found, ik.ptr_entity: " + ik.ptr_entity);
	}

	public IndexChange prepareChange(Entity e, ColumnHeader pc) {
		IndexChange ic = null;
		final IdxKey ik = IdxKeys.fromEntity(e);

		// Presence in the bucket picks the path. A key already there is updated at the pointer ik
		// holds after containsKey; otherwise the entity is written fresh. Each path adds its
		// elapsed nanoseconds to its own Stats total.
		final boolean contains = controller.containsKey(ik, controller.getBucket());
		if (contains) {
			// Update
			final long n = System.nanoTime();
			ic = prepareUpdate(e, ik.ptr_entity, pc);
			Stats.updateNanos += (System.nanoTime() - n);
		} else {
			// Insert this entity into the index table
			final long n = System.nanoTime();
			ic = prepareInsert(e, pc);
			Stats.insertNanos += (System.nanoTime() - n);
		}
		return ic;
	}

	private IndexChange prepareInsert(Entity e, ColumnHeader pc) {
		// Write the entity and get its pointer
		final long ptr = controller.context.registry.writeEntity(e, controller.context.propertyMap);

		// Compute an IdxKey for each index, using the entity ptr
		final IdxKey[] keys = controller.computeKeys(e, ptr);

		final IndexChange ic = new IndexChange();
		ic.update = false;
		ic.newKeys = keys;

		final IdxKey ik = IdxKeys.fromEntity(e);
		ik.ptr_entity = ptr;
		ic.key = ik;

		return ic;
	}

	private IndexChange prepareUpdate(Entity newEntity, long ptr, ColumnHeader pc) {
		final Entity oldEntity = controller.context.registry.readEntity(ptr, controller.context.propertyMap);

		final short[] propertyIds = PropertyIds.ids(newEntity.pc.prop_list.keySet(), pc);

		// Old keys must be computed before copyProperties, because that call changes oldEntity
		// itself. Computed afterwards, they would repeat the new values.
		final IdxKey[] oldKeys = controller.computeKeys(oldEntity, ptr);

		// Copy the new properties onto the stored entity
		final Entity insertEntity = copyProperties(oldEntity, newEntity);

		// The existing ptr is passed in, but newKeys and the change's key carry the pointer this
		// call returns.
		final long insertPtr = controller.context.registry.writeEntity(insertEntity, controller.context.propertyMap,
				ptr);

		// Compute an IdxKey for each index, using the entity ptr
		final IdxKey[] newKeys = controller.computeKeys(insertEntity, insertPtr);

		final IndexChange ic = new IndexChange();
		ic.update = true;
		ic.oldKeys = oldKeys;
		ic.newKeys = newKeys;

		ic.propertyIds = propertyIds;

		final IdxKey insertKey = IdxKeys.fromEntity(insertEntity);
		insertKey.ptr_entity = insertPtr;
		ic.key = insertKey;

		return ic;
	}

	/**
	 * Changes ec in place. Each property of ec2 replaces the same-named one, through an allocator
	 * copy; properties found only in ec stay; ec itself is returned. Example: stored {a=1, b=2}
	 * merged with {b=5} gives {a=1, b=5}.
	 */
	private Entity copyProperties(Entity ec, Entity ec2) {
		final PartitionAllocator allocator = controller.context.getProperties().allocator;
		for (Map.Entry<String, PropertyValue> m : ec2.get_properties().entrySet()) {
			final PropertyValue pv = m.getValue();
			ec.set_property(m.getKey(), allocator.copy(pv));
		}
		return ec;
	}

	private Entity copyEntity(Entity e) {
		final Entity c = new Entity(e.get_key());
		for (Map.Entry<String, PropertyValue> m : e.pc.prop_list.entrySet()) {
			c.set_property(m.getKey(), m.getValue());
		}
		return c;
	}
}
