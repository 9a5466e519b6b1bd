package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.index2.KeyIndex;
import com.evnovo.kvs.store.Entity;

import java.io.IOException;

/**
 * Maps pointer-file slots to entities in the entity file of one context.
 */
public final class EntityLocator {

	
	private BucketContext store;
	
	public EntityLocator(BucketContext store) {
		this.store = store;
	}
	
	
    public Entity getEntity(long pointer, KeyIndex index_set) throws IOException {

        // pointer is a pointer-file slot, and readPointer turns it into an entity-file position
        // before decoding.
        long entity_ptr = store.readPointer(pointer);
        Entity e = store.entityFile.decodeEntity(entity_ptr, index_set);
        return e;
    }

    /**
     * The entity is encoded first, so its new position can be stored in a new pointer slot. The
     * return value is that slot, not the entity position.
     */
    protected long addEntity(Entity entity, KeyIndex index_set) throws IOException {

        //
        // write changes to entity block file
        long e_ptr = store.entityFile.encodeEntity(entity, index_set);

        //
        // write changed pointer to pointer file
        long p_ptr = store.pointerStore.allocate(e_ptr);

        return p_ptr;
    }

    /**
     * allocateLinked gets both the new entity position and the previous pointer, ptr.
     */
    protected long updateEntity(Entity entity, KeyIndex idx_set, long ptr) throws IOException {

        //
        // write changes to entity block file
        long e_ptr = store.entityFile.encodeEntity(entity, idx_set);

        //
        // write changed pointer to pointer file
        long p_ptr = store.pointerStore.allocateLinked(e_ptr, ptr);

        return p_ptr;
    }
}
