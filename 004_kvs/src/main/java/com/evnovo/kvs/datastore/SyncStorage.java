/*
 * Wraps one BlockStore over a DataFile and serializes every read, write and flush on that store.
 * Any failure, including in the constructor, is rethrown as an EStoreException. EntityCodec uses
 * writeBytes and readBytes for compressed entity records, and writeBucket and readBucket for plain
 * property buckets.
 */
package com.evnovo.kvs.datastore;

import com.evnovo.kvs.ds.pointer.BlockStore;
import com.evnovo.kvs.ds.pointer.FlaggedData;
import com.evnovo.kvs.storage.DataFile;
import com.evnovo.kvs.ds.exception.EStoreException;

public class SyncStorage {
    private BlockStore storage;

    public SyncStorage(DataFile dataFile) {
        try {
            this.storage = new BlockStore(dataFile);
        } catch (Exception e) {
            throw new EStoreException(e);
        }
    }

    public byte[] readBytes(long offset) {
        // Locking on the BlockStore rather than on this wrapper also excludes other threads that
        // lock the same store object.
        synchronized (storage) {
            byte[] bytes = null;
            try {
                bytes = storage.readBlockAt(offset);
            } catch (Exception e) {
                throw new EStoreException(e);
            }
            return bytes;
        }
    }

    /**
     * Appends the data compressed and returns the offset it was written at. That offset is what
     * readBytes later takes.
     */
    public long writeBytes(byte[] data) {
        synchronized (storage) {
            long offset = -1;
            try {
                offset = storage.appendCompressed(data);
            } catch (Exception e) {
                throw new EStoreException(e);
            }
            return offset;
        }
    }

    /**
     * Reads the block at the offset and parses it as a FlaggedData bucket.
     */
    public FlaggedData readBucket(long offset) {
        synchronized (storage) {
            FlaggedData bucket = null;
            try {
                bucket = FlaggedData.fromBytes(storage.readBlock(offset));
            } catch (Exception e) {
                throw new EStoreException(e);
            }
            return bucket;
        }
    }

    /**
     * Appends the bucket's bytes without compression and returns its offset.
     */
    public long writeBucket(FlaggedData bucket) {
        synchronized (storage) {
            long offset = -1;
            try {
                offset = storage.appendPlain(bucket.toBytes());
            } catch (Exception e) {
                throw new EStoreException(e);
            }
            return offset;
        }
    }

    public void sync() {
        synchronized (storage) {
            try {
                storage.flush();
            } catch (Exception e) {
                throw new EStoreException(e);
            }
        }
    }

}
