/*
 * Opens one bucket's data file and its free-list file through the owning Datastore2, reads the
 * bucket header, and gives byte-level access to the data file. The constructor order matters: the
 * Lookup cache is built first, then the data file is opened, open() settles the size and loads the
 * header, and only then is the "L_" file wrapped in NodeStore, FreeList and SyncFreeList. The
 * starting size is the largest of DEFAULT_SIZE, the offset recorded for this id in the owner's
 * bucket index, and the current file length, and it is written back to that index. Reads, writes
 * and sync lock on the store object.
 */
package com.evnovo.kvs.ds.bucket;

import com.evnovo.kvs.block.IndexBlock;
import com.evnovo.kvs.cursor.Lookup;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.exception.BucketException;
import com.evnovo.kvs.storage.DataFile;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

public class Bucket {


	public static final int SLOT_COUNT = 512;
	/**
	 * Smallest starting value open() gives size, even for an empty new file.
	 */
	public static final int DEFAULT_SIZE = 1024;

	public DataFile store;
	public BucketHeader header;

	private String name;

	private long bucketId = -1;
	private Datastore2 owner;

	public SyncFreeList freeList;

	/**
	 * Set once in open(); for example DEFAULT_SIZE 1024, an indexed offset of 2048 and a 4096-byte
	 * file give 4096.
	 */
	public AtomicLong size;

	public Lookup cache;

	public Bucket(Datastore2 owner, long bucketId) {
		// The id goes through BucketNames.format with a "b_" prefix, and the result is appended to
		// the owner's dataPath.
		this(owner, "b_" + BucketNames.format(bucketId), bucketId);
	}

	public Bucket(Datastore2 owner, String bucketName, long bucketId) {
		this.bucketId = bucketId;
		this.owner = owner;
		cache = new Lookup(owner.keyAllocator, this);

		name = owner.dataPath + bucketName;
		store = owner.openDataFile(name);

		open();

		// The free-list file shares the same formatted id with an "L_" prefix; NodeStore asks it
		// to truncate to 4096 bytes when opened.
		DataFile fl = owner.openDataFile(owner.dataPath + "L_" + BucketNames.format(bucketId));
		NodeStore fs = new NodeStore(fl);
		FreeList fl2 = new FreeList(fs);
		freeList = new SyncFreeList(fl2);


	}

	/**
	 * Walks all 512 size classes (FreeList.BLOCK_SIZE / STEP); class i holds blocks of STEP * i
	 * bytes, so i = 3 reports 24-byte blocks. It reads the inner list directly, without
	 * SyncFreeList's lock.
	 */
	public void printFreeBlocks() {

		long[] heads = freeList.list.heads;
		for(int i=0;i<heads.length;i++) {
			int nodeSize = FreeList.STEP * i;
			int cnt = 0;
			cnt = countChain(freeList.head(nodeSize), nodeSize);
			if(cnt > 0) {
				System.out.println(cnt + " free blocks for size: " + nodeSize);
			}
		}
	}

	/**
	 * Follows nextFree links through the cache until a value of zero or below ends the chain,
	 * counting one block per link.
	 */
	private int countChain(long head, int nodeSize) {
		int cnt = 0;
		long curHead = head;

		while(curHead > 0) {
			IndexBlock blk = (IndexBlock)cache.getBlock(curHead, nodeSize);
			cnt++;
			curHead = blk.nextFree;
		}
		return cnt;
	}

	private void open() {

		try {
			long mbSize = DEFAULT_SIZE;
			// The map may have no entry for a new bucket, so the null case keeps the default.
			Long foffset = owner.bucketIndex.offsets.get(bucketId);
			if(foffset != null && foffset > mbSize) {
				mbSize = foffset;
			}
			if(store.size() > mbSize) {
				mbSize = store.size();
			}

			owner.bucketIndex.offsets.put(bucketId, mbSize);
			size = new AtomicLong(mbSize);

			// The header occupies the first 512-byte block at position 0; an empty file yields an
			// all-zero array instead of a read.
			byte[] headerData = readBlock(0);
			BucketHeader.isValid(headerData);

			int version = BucketHeader.readVersion(headerData);
			header = new BucketHeader(headerData);
			header.load();

		} catch (Exception e) {
			throw new BucketException(e);
		}
	}

	public long getId() {
		return bucketId;
	}


	private byte[] readBlock(long position) throws IOException {
		// Not locked on store; the shown code calls it only from open() during construction.
		byte[] data = new byte[blockSize()];
		if(store.size() != 0) {
			store.read(position, data);
		}
		return data;
	}

	public int blockSize() {
		return 512;
	}

	public int alignment() {
		return 8;
	}

	public void writeBlock(long position, byte[] data) {
		// Locking on store serialises writes with readBytes, readByte and flush on the same file.
		synchronized (store) {
			try {
				store.write(position, data);
			} catch (Exception e) {
				throw new BucketException(e);
			}
		}
	}

	public byte[] readBytes(long position, int size) {
		byte[] data;
		synchronized (store) {
			try {
				data = new byte[size];
				store.read(position, data);
			} catch (Exception e) {
				throw new BucketException(e);
			}
		}
		return data;
	}

	public byte readByte(long position) {
		synchronized (store) {
			try {
				byte b = store.readByte(position);
				return b;
			} catch (Exception e) {
				throw new BucketException(e);
			}
		}
	}

	/**
	 * The data file is synced before the free list, each under its own lock, so the two are not
	 * flushed as one atomic step.
	 */
	public void flush() {
		synchronized (store) {
			try {
				store.sync();
			} catch (Exception e) {
				throw new BucketException(e);
			}
		}
		freeList.flush();
	}
}
