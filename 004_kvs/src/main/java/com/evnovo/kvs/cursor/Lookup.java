/*
 * Reads and allocates tree blocks inside one bucket. findOrLoad and getBlock first ask the storage
 * layer for a stored copy of the block, keyed by a requested timestamp, the bucket id and the
 * position. When storage returns nothing, they read raw bytes from the bucket and parse them with
 * BlockFactory. allocatePage hands out space for a new node and reuses a free-list slot when one
 * exists.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.block.Block;
import com.evnovo.kvs.block.BlockFactory;
import com.evnovo.kvs.block2.StorageAccess;
import com.evnovo.kvs.ds.bucket.Bucket;

import java.io.IOException;

public class Lookup {
	private StorageAccess storage;
	private Bucket bucket;

	public Lookup(StorageAccess storage2, Bucket bucket) {
		this.storage = storage2;
		this.bucket = bucket;
	}

	/**
	 * Returns the byte offset for a new node of node_size. The free list is tried first. Only when
	 * it answers -1 is the bucket's size counter advanced by node_size, and the value getAndAdd
	 * returns becomes the position: size 4096 and node_size 128 yield 4096 and leave size at 4224.
	 */
	public long allocatePage(int node_size) throws IOException {
		long p = storage.getController().lastCommitTs;
		long new_position = -1;
		new_position = bucket.freeList.allocate(this, node_size);
		if (new_position == -1) {
			new_position = bucket.size.getAndAdd(node_size);
		}
		return new_position;
	}

	/**
	 * The node's size is not known in advance. On a miss, the type byte at pos is read first and
	 * mapped to a size by tree.nodeSize, then exactly that many bytes are read and parsed. An
	 * unknown type makes nodeSize throw.
	 */
	public Block findOrLoad(TreeController tree, long pos,
								long bucket_timestamp) {
		Block blk = loadCached(bucket_timestamp, pos);

		if (blk == null) {

			// the first byte of a stored node is its type
			int type = bucket.readByte(pos);
			int size = tree.nodeSize(type);
			byte[] bw = bucket.readBytes(pos, size);
			blk = BlockFactory.parseBlock(bw);

		}
		return blk;
	}

	/**
	 * Passes Long.MAX_VALUE as the requested timestamp instead of a caller value. Because the
	 * caller supplies the size, no type byte is read on a miss.
	 */
	public Block getBlock(long position, int size) {
		Block blk = loadCopy(Long.MAX_VALUE, position);
		if (blk == null) {
			byte[] bw = bucket.readBytes(position, size);
			blk = BlockFactory.parseBlock(bw);
		}
		return blk;
	}

	/**
	 * Positions of zero or below are rejected before storage is asked. The bucket id is passed as
	 * the bucket timestamp, and a null reply from storage is returned as null, which the callers
	 * treat as a miss.
	 */
	private Block loadCached(long requested_ts, long position_bree) {
		if (position_bree <= 0) {
			throw new RuntimeException("position_bree: " + position_bree);
		}
		long bucket_timestamp = bucket.getId();

		byte[] bw = storage.readBytes(requested_ts, bucket_timestamp,
				position_bree);
		if (bw != null) {
			return BlockFactory.parseBlock(bw);
		} else {
			return null;
		}
	}

	private Block loadCopy(long requested_ts, long position_bree) {
		if (position_bree <= 0) {
			throw new RuntimeException("position_bree: " + position_bree);
		}
		long bucket_timestamp = bucket.getId();
		byte[] bw = storage.readBytesAlt(requested_ts, bucket_timestamp,
				position_bree);
		if (bw != null) {
			return BlockFactory.parseBlock(bw);
		} else {
			return null;
		}
	}
}
