/*
 * Creates and tracks per-bucket store contexts in a map keyed by bucket id. Each context opens an
 * entity file and a pointer file, named from the datastore path plus "e_" or "p_" and the
 * formatted id, and a Bucket for that id. The common bucket (1) and data bucket (2) are opened
 * directly by fixed id. Named buckets are first registered in the entity table under the next id
 * above the current maximum and then opened. loadBuckets reopens every bucket the entity table
 * lists.
 */
package com.evnovo.kvs.datastore;

import com.evnovo.kvs.ds.bucket.Bucket;
import com.evnovo.kvs.ds.bucket.BucketIds;
import com.evnovo.kvs.index.BlockTable;
import com.evnovo.kvs.index.meta.BucketRecord;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.InstanceConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class BucketManager {
    
    public static final String                 rootBucketPrefix   =
        "b_" + BucketIds.format(0L);
    public static final String                 commonBucketPrefix =
        "b_" + BucketIds.format(1L);    
    
    Datastore2 parser = null;
        
    public BucketContext rootBucket;
    public BucketContext commonBucket;
    public BucketContext dataBucket;
    /**
     * Keyed by the id the Bucket itself reports. A second context for the same id replaces the
     * first in the map.
     */
    public Map<Long, BucketContext> buckets;
    
    public BucketManager(Datastore2 p) {
        parser  = p;
        buckets = new HashMap<Long, BucketContext>();
    }
        
    public final BucketContext openDataBucket() throws IOException {
        dataBucket = createBucket(2L);
        buckets.put(dataBucket.bucketStore.getBucketId(), dataBucket); 
        return dataBucket;
    }

    public final BucketContext openCommonBucket() throws IOException {
        commonBucket = createBucket(1L);
        buckets.put(commonBucket.bucketStore.getBucketId(), commonBucket); 
        return commonBucket;
    }

    private BucketContext createBucket(long id) throws IOException {
        String prefix          = BucketIds.format(id); 
        InstanceConfig config  = parser.config;
        String dstore_path     = parser.datastorePath;
        
        // Plain concatenation, so datastorePath must already end with a path separator, or the
        // prefix is glued onto the last directory name.
        String entityF    = dstore_path + "e_" + prefix;

        EntityCodec entity =
            new EntityCodec(entityF, config.get_rw_mode());        
                
        String poitnersF = dstore_path + "p_" + prefix;
        // Type code 2 makes StoreHandle back this pointer file with a LinkedRecordStore of 16-byte
        // entries.
        StoreHandle pointerStore =
            new StoreHandle(poitnersF, config.get_rw_mode(), 2);
        Bucket bucketF =
            new Bucket(parser, id);
                                
        return new BucketContext(entity, pointerStore, bucketF);
    }
    
    /**
     * Names are checked case-insensitively, so "ROOT" and "Common" are rejected too. An existing
     * name returns its stored id without opening anything new, so repeated calls are idempotent.
     * The method is synchronized, so two callers cannot both read the same maximum id and allocate
     * the same new id.
     */
    public final synchronized long createNamedBucket(String name) throws DataStoreException, 
            IOException {
        if("root".equalsIgnoreCase(name)) {
            throw new DataStoreException("Name cannot be \"root\"");
        }
        if("common".equalsIgnoreCase(name)) {
            throw new DataStoreException("Name cannot be \"common\"");
        }
     
        Long bid_ = parser.entityTable.findBid(name);
        if(bid_ != null) {
            return bid_;
        }
        
        // Example: if the largest registered id is 5, the new bucket gets id 6.
        long new_bid = parser.entityTable.maxBid() + 1;    
    
        BucketRecord ebt = new BucketRecord(new_bid, name);
        ebt.toEntity();
        BlockTable table = parser.entityTable;
        Entity e = ebt.entity;        
        // The insert locks on the tree object, so other code that locks the same tree cannot
        // interleave with it.
        synchronized(table.tree) {
            table.tree.insert(e);
        }
        BucketContext ctx = createBucket(ebt.id);
        buckets.put(ctx.bucketStore.getBucketId(), ctx);
        return new_bid;
    }
     
    public final void loadBuckets() throws DataStoreException, IOException {
        ArrayList<BucketRecord> out = parser.entityTable.listAll();
        for(int i = 0; i < out.size(); i++) {
            BucketRecord ebt = out.get(i);
            System.out.println("bucket id: " + ebt.id);
            BucketContext ctx = createBucket(ebt.id);
            buckets.put(ctx.bucketStore.getBucketId(), ctx);  
            System.out.println("load_buckets create_context, ebt.bid: " + ebt.id);
        }
    }
    
    public final Bucket getBucketStore(long bid) {
        // An id with no entry makes get return null, and the field access then throws
        // NullPointerException.
        return buckets.get(Long.valueOf(bid)).bucketStore;
    }
   
}
