/*
 * Keeps the registry of open buckets. Each bucket is a PageAccessor that pairs an EntityCodec over
 * an "e_" data file with a PointerTable and a Bucket, and all of them sit in the buckets map under
 * the id the Bucket reports. Files live under store.dataPath and are named by a prefix plus
 * BucketNames.format(id). The root bucket uses a pointer table the caller supplies, while the
 * common buckets, named buckets and those restored by loadBuckets each open their own "p_" pointer
 * file. New named buckets get the next id after queryStore.maxId() and are saved there as
 * BlockRecords, which loadBuckets reads back at boot.
 */
package com.evnovo.kvs.datastore;

import com.evnovo.kvs.index.records.BlockRecord;
import com.evnovo.kvs.storage.DataFile;
import com.evnovo.kvs.ds.bucket.Bucket;
import com.evnovo.kvs.ds.bucket.BucketNames;
import com.evnovo.kvs.ds.ptrtable.PairPtrTable;
import com.evnovo.kvs.store.DatastoreException;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.InstanceConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BucketManager {

	// Bucket
	public static final long ROOT_ID       = 0;
	public static final long COMMON_ID     = 1;
	public static final long COMMON_I8B_ID = 2;

	public static final String ROOT_NAME       = "root";
	public static final String COMMON_NAME     = "common";
	public static final String COMMON_I8B_NAME = "common_i8b";

	// Bucket Type
	public static final byte BUCKET_TYPE_PLAIN   = 0;
	public static final byte BUCKET_TYPE_LOG     = 1;


	/**
	 * Keys are "b_" followed by the formatted id, the same naming BucketNames gives the data
	 * files.
	 */
	public static final String ROOT_KEY        = "b_" + BucketNames.format(ROOT_ID);
	public static final String COMMON_KEY      = "b_" + BucketNames.format(COMMON_ID);

	
	
	public HashMap<Long, Long> idIndex;

	//
	// State 
	//
	public PageAccessor rootBucket;
	public PageAccessor commonBucket;
	public PageAccessor commonI8bBucket;
	
	/**
	 * Registry of every created or loaded bucket; a second put under the same id replaces the
	 * earlier accessor.
	 */
	public Map<Long, PageAccessor> buckets;
	
	//
	// Parent
	//
	Datastore2 store;


	public BucketManager(Datastore2 store) {
		this.store = store;
		buckets = new HashMap<Long, PageAccessor>();
	}
	
	//
	// Bucket Instances
	//
	public PageAccessor getRootBucket(){ return rootBucket; }
	public PageAccessor getCommonBucket(){ return commonBucket; }
	public PageAccessor getCommonI8bBucket(){ return commonI8bBucket; }

	// Create
	public PageAccessor createRootBucket(PointerTable pointerTable) {
		long bucketId = ROOT_ID;

		// Entity Encoder
		String b_name = BucketNames.format(bucketId);
		String dataPath = store.dataPath;
		InstanceConfig config = store.instanceConfig;
		String fName = dataPath + "e_" + b_name;
		DataFile eFile = store.openDataFile(fName);
		EntityCodec codec = new EntityCodec(eFile);

		// Bucket
		Bucket bucket = new Bucket(store, bucketId);

		rootBucket = new PageAccessor(codec, pointerTable, bucket);
		buckets.put(rootBucket.bucketTable.getId(), rootBucket);
		return rootBucket;
	}
	
	public PageAccessor createCommonI8bBucket(){
		commonI8bBucket = buildBucket(COMMON_I8B_ID);
		buckets.put(commonI8bBucket.bucketTable.getId(), commonI8bBucket);
		return commonI8bBucket;
	}

	public PageAccessor createCommonBucket(){
		commonBucket = buildBucket(COMMON_ID);
		buckets.put(commonBucket.bucketTable.getId(), commonBucket);
		return commonBucket;
	}
	
	/**
	 * Opens "e_<name>" and "p_<name>" under the data path and wraps them, but does not register
	 * the result, so each caller must put it into buckets itself.
	 */
	private PageAccessor buildBucket(long bucketId) {
		
		// 1. Entity Block Store
		String b_name = BucketNames.format(bucketId);
		String dataPath = store.dataPath;
		InstanceConfig config = store.instanceConfig;
		String fName = dataPath + "e_" + b_name;
		DataFile eFile = store.openDataFile(fName);
		EntityCodec codec = new EntityCodec(eFile);
		
		// 2. Pointer Table
		String fPName = dataPath + "p_" + b_name;
		DataFile ptrFile = store.openDataFile(fPName);
		PairPtrTable pairPtrTable = new PairPtrTable(ptrFile);
		PointerTable pointerTable = new PointerTable(pairPtrTable);
		
		// 3. Bucket
		Bucket bucket = new Bucket(store, bucketId);
		return new PageAccessor(codec, pointerTable, bucket);
	}

	
	//
	// Create By Name
	//
	public synchronized long createBucket(String bucketName) {
		return createBucketOfType(bucketName, BUCKET_TYPE_PLAIN); 
	}

	private long createBucketOfType(String bucketName, byte type) {
		if (!(type == BUCKET_TYPE_LOG || type == BUCKET_TYPE_PLAIN)) {
			throw new DatastoreException("invalid bucket type: " + type);
		}
		// Both reserved-name checks ignore case, so "Root" and "COMMON" are rejected too.
		if ("root".equalsIgnoreCase(bucketName)) {
			throw new DatastoreException("Name cannot be \"root\"");
		}
		if ("common".equalsIgnoreCase(bucketName)) {
			throw new DatastoreException("Name cannot be \"common\"");
		}
		// An existing name returns its stored id and creates nothing, so repeating the call with
		// one name is harmless.
		Long id = findBucketId(bucketName);
		if (id != null) {
			return id.longValue();
		}
		// Ids grow from the largest stored one; with maxId 5 the new bucket gets 6.
		long bucketId = store.queryStore.maxId() + 1;
		BlockRecord block = new BlockRecord(bucketId, bucketName, type, -1);
		Entity ebt = block.toEntity();
		// The record is saved before the files are opened, so loadBuckets will rebuild this bucket
		// on the next boot.
		store.queryStore.save(ebt);
		
		// Create Bucket
		PageAccessor bucket = buildBucket(block.blockId);
		buckets.put(bucket.bucketTable.getId(), bucket);
		
		return bucketId;
	}

	public Long findBucketId(String name) { 
		return store.queryStore.getIdByName(name);
	}

	//
	// Boot
	//
	public void loadBuckets() {
		ArrayList<BlockRecord> blocks = store.queryStore.listAll();
		// Create each bucket
		for (int i = 0; i < blocks.size(); i++) {
			BlockRecord block = blocks.get(i);
			System.out.println("bucket id: " + block.blockId);
			PageAccessor bucket = buildBucket(block.blockId);
			buckets.put(bucket.bucketTable.getId(), bucket);
			System.out.println("load_buckets create_context, ebt.bid: " + block.blockId);
		}
	}

	//
	// Access
	//
	public ArrayList<PageAccessor> getBuckets() {
		// Returns a copy of the values, so callers can change the list without touching the
		// registry; order follows the HashMap.
		return new ArrayList<PageAccessor>(buckets.values());
	}
	public PageAccessor getBucket(long id) {
		return buckets.get(id);
	}
	public Bucket getBucketStore(long id) {
		// Throws NullPointerException when no bucket is registered under id, whereas getBucket
		// returns null.
		return buckets.get(id).bucketTable;
	}
	
	//
	// Flush
	//
	public void flush() {
		Iterator<Map.Entry<Long, PageAccessor>> entryIter = buckets.entrySet().iterator();
		while(entryIter.hasNext()) {
			Map.Entry<Long, PageAccessor> entry = entryIter.next();
			PageAccessor view = entry.getValue();
			view.bucketTable.flush();
		}
	}
}
