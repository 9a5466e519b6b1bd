/*
 * Opens a local datastore by building its parts in dependency order: a page store, bucket manager,
 * bucket-level map, an id allocator over that page store, and the commit facade. It then builds
 * root and common contexts from an entity codec, page store and bucket each, and installs them on
 * the bucket manager. Timestamps and the index, name, key, index-set and cursor tables come only
 * after the contexts exist.
 */
package com.evnovo.kvs.ds.local;

import com.evnovo.kvs.block2.CommitFacade;
import com.evnovo.kvs.datastore.BucketContext;
import com.evnovo.kvs.datastore.BucketManager;
import com.evnovo.kvs.datastore.CursorFactory;
import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.EntityCodec;
import com.evnovo.kvs.datastore.IdAllocator;
import com.evnovo.kvs.datastore.StoreHandle;
import com.evnovo.kvs.ds.bucket.Bucket;
import com.evnovo.kvs.ds.bucket.BucketIndex;
import com.evnovo.kvs.index.IndexRegistry;
import com.evnovo.kvs.index.IndexSetTable;
import com.evnovo.kvs.index.KeyTable;
import com.evnovo.kvs.index.NameTable;
import com.evnovo.kvs.store.InstanceConfig;

import java.io.IOException;

public final class LocalStore
extends Datastore2
{
	public LocalStore(InstanceConfig config)throws IOException,DataStoreException
	{
		super(config);
	}
	@Override
	public final void open()throws DataStoreException,IOException
	{
		String name=(new StringBuilder(String.valueOf(datastorePath))).append("p_3f28cb71574d0").toString();
		StoreHandle pageStore = new StoreHandle(name, config.get_rw_mode(), 1);
        
		
		this.contextManager = new BucketManager(this);
        // Must exist before any Bucket is built, because the Bucket constructor reads and writes
        // bucketLevels.index.
        this.bucketLevels = new BucketIndex(this);

        this.counter = new IdAllocator(pageStore);

        System.out.println("read rvlog");
        // Built before the buckets, whose constructors hand rvLog to a block reader when listing
        // free nodes.
        this.rvLog = new CommitFacade(this);

        System.out.println("create root ctx");
        String name_2 =(new StringBuilder(String.valueOf(datastorePath)))
        		.append("e_3f28cb71574d0").toString();
        EntityCodec entityStore = new EntityCodec(name_2, config.get_rw_mode());

        // The last argument serves as the bucket id and as the level that names the free-list
        // table file.
        Bucket bucketStore = new Bucket(this, "b_3f28cb71574d0", 1111111111111888L);

        BucketContext root = new BucketContext(entityStore, pageStore, bucketStore);

        System.out.println("create common ctx");

        String name_3 =(new StringBuilder(String.valueOf(datastorePath)))
        		.append("e_3f28cb715753f").toString();
        EntityCodec entityStore2 = new EntityCodec(name_3, config.get_rw_mode());
        String name_4 =(new StringBuilder(String.valueOf(datastorePath))).append("p_3f28cb715753f").toString();
        StoreHandle pageStore2 = new StoreHandle(name_4, config.get_rw_mode(), 2);
        
        Bucket bucketStore2 = new Bucket(this, "b_3f28cb715753f", 1111111111111999L);
        BucketContext commonBucketCtx = new BucketContext(entityStore2, pageStore2, bucketStore2);

        // Reads back the starting size the Bucket constructor just stored under this bucket's id.
        Long common_bucket_level = this.bucketLevels.index.get(commonBucketCtx.bucketStore.getBucketId());

        System.out.println("common bucket level: " + common_bucket_level);

        this.contextManager.rootBucket = root;
        this.contextManager.commonBucket = commonBucketCtx;

        System.out.println("open root tables");

        // The commit timestamp takes the first allocated id and the flush timestamp the next.
        this.rvLog.controller.lastCommitTs = this.counter.next();
        this.rvLog.controller.lastFlushTs = this.counter.next();
        
        this.indexTable = new IndexRegistry(this);
        
        this.kindTable = new NameTable(this);
        
        this.keyTable = new KeyTable(this);
        
        this.ancestorTable = new IndexSetTable(this, root);
        
        this.pageTable = new CursorFactory(this);
        
        System.out.println("===================");
	}
}
