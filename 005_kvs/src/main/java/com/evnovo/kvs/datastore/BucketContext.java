/*
 * Groups the entity codec, pointer store and Bucket for one bucket. Reading an entity is a
 * two-step lookup: the id is mapped through the pointer store to a file offset, and the block at
 * that offset is decoded. close flushes the entity codec and the pointer store, then closes the
 * bucket writer.
 */
package com.evnovo.kvs.datastore;

import com.evnovo.kvs.ds.bucket.Bucket;
import com.evnovo.kvs.ds.file.FileHeader;

import java.io.IOException;

public final class BucketContext {
    
    public  EntityCodec       entityFile;
    public  StoreHandle              pointerStore;
    public  Bucket              bucketStore;
    
    public BucketContext(EntityCodec entityFile, StoreHandle pointerStore, Bucket bucketF) {
        this.entityFile      = entityFile;
        this.pointerStore    = pointerStore;
        this.bucketStore     = bucketF;
    }
    
    /**
     * The id is passed as the position in the pointer store, so it is an offset into that file
     * rather than a sequence number.
     */
    public final long readPointer(long id) throws IOException {
        return pointerStore.readValue(id);
    }

    public final void close() throws IOException {
        entityFile.flush();
        pointerStore.store.flush();
        bucketStore.writer.close();
    }
    
    public final FileHeader loadEntity(long id) throws IOException {
        long ptr = this.readPointer(id);
        return entityFile.readBlock(ptr);
    }
}
