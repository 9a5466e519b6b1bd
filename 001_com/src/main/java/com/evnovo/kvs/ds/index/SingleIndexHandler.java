/*
 * Builds index cursors for one entity pointer and inserts entities into them. The constructor
 * makes an IndexContext from the database's table bucket, using the IndexHeader both as spec and
 * as column map. IndexKscBuilder then builds one cursor per included index, calling back into
 * getIndexState for each. insert writes the entity, computes its per-index keys, applies them as a
 * non-update change and registers the controller with the database monitor.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.codec.MetaRecord;
import com.evnovo.kvs.ds.BucketController;
import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.IndexChange;
import com.evnovo.kvs.index.IdxKeys;
import com.evnovo.kvs.index.set.IndexHeader;
import com.evnovo.kvs.index.set.IndexView;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.ksc.IndexCursor;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.EntityNotFoundException;
import com.evnovo.kvs.store.Key;

public class SingleIndexHandler {

	public IndexController controller;
	private long entityPtr = -1;

	private byte state = -1;

	public SingleIndexHandler(Datastore2 database, long entityPtr, IndexHeader indexSpec, byte state) {
		this.entityPtr = entityPtr;
		this.state = state;
		final BucketController props = database.tableManager.getBucket();

		final IndexContext subset = new IndexContext(database, props, indexSpec, indexSpec);
		// The controller must be assigned before buildIndexes, because the builder calls
		// getIndexState, which reads controller.context.
		this.controller = new IndexController(subset);

		final IndexKscBuilder builder = new IndexKscBuilder(this);
		controller.indexes.entries = builder.buildIndexes(subset);
		if (controller.indexes.entries.length == 0)
			throw new RuntimeException("(idx_controller.idx.length == 0)");
	}

	public Datastore2 getDatabase() {
		return controller.context.getDatabase();
	}

	public long getEntityPtr() {
		return this.entityPtr;
	}

	public IndexView getIndexSpec() {
		return controller.context.getSpec();
	}

	private byte getState() {
		return this.state;
	}

	private boolean isIndexed() {
		return this.state == 6 || this.state == 5
				|| this.state == 8;
	}

	public MetaRecord getIndexState(int x) {
		final byte k = getState();
		// The count slot of the MetaRecord carries the entity pointer given to the constructor,
		// not a counter.
		final long cnt = getEntityPtr();
		final int idxId = controller.context.getIndexEntry(x).indexId;
		return new MetaRecord(k, cnt, idxId);
	}

	private Entity findByKey(Key key, IndexCursor index) throws EntityNotFoundException {
		return this.controller.findByKey(key, index);
	}

	public Entity findByIdxKey(IdxKey ik, IndexCursor index_p) {
		return controller.findByIdxKey(ik, index_p);
	}

	public IndexChange insert(Entity e) {
		final IdxKey ik = IdxKeys.fromEntity(e);
		controller.getBucket().lookup((AKey) ik);

		IndexChange ic = prepareEntity(e);
		// The change is applied at once, with update false and only new keys; commit then
		// registers the controller.
		controller.applyUpdate(ic.update, ic.oldKeys, ic.newKeys, ic.propertyIds);

		commit();
		return ic;
	}

	public void commit() {
		getDatabase().monitor.register(controller);
	}

	private IndexChange prepareEntity(Entity e) {
		// Write the entity and get its pointer
		final long ptr = controller.context.registry.writeEntity(e, controller.context.propertyMap);
		// Throws when the entity's key has no name id.
		if (e.get_key().get_name_id() == null) {
			throw new RuntimeException("entity.get_key().get_name_id()");
		}

		final IdxKey[] keys = controller.computeKeys(e, ptr);

		final IndexChange ic = new IndexChange();
		ic.update = false;
		ic.newKeys = keys;
		return ic;
	}
}
