/*
 * Reads node blocks by position: it first asks the controller's sync store for a page version
 * visible at a timestamp, and falls back to raw bytes from the bucket when none is found.
 * readBlock works out the fallback size from the type byte stored at the position, while readNode
 * takes the size from its caller.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.block.Block;
import com.evnovo.kvs.block.BlockFactory;
import com.evnovo.kvs.block2.CommitFacade;
import com.evnovo.kvs.block2.NlogCopier;
import com.evnovo.kvs.ds.bucket.Bucket;

import java.io.IOException;

public final class BlockReader
{
	public CommitFacade storage;
	public Bucket blocks;
	private BTree allocator;
	public boolean useCache = true;
	
	public BlockReader(CommitFacade storage, Bucket blocks, BTree allocator){
		this.storage = storage;
		this.blocks = blocks;
		this.allocator = allocator;
	}

	public final Block readBlock(long position, long timestamp) throws IOException{
		Block block = this.tryReadBlock(timestamp, position);
		if(block == null){
			// The first stored byte is the node kind, which allocator.nodeSize turns into the
			// number of bytes to read.
			byte type = blocks.readByte(position);
			int size = allocator.nodeSize(type);
			byte[] blockBytes = blocks.readAt(position, size);
			block = BlockFactory.decode(blockBytes);
		}
		return block;
	}

	public final Block readNode(long address, int size) throws IOException{
		Block block = null;

		// Both branches read the newest version (Long.MAX_VALUE). Position 0 and negative
		// positions always throw.
		if(NlogCopier.enabled){
			if(address <= 0){
				throw new RuntimeException("position_bree: " + address);
			}

			long root_table_id = blocks.getBucketId();
			byte[] block_bytes = storage.controller.syncStore.readPage(Long.MAX_VALUE, root_table_id, address);
			block = block_bytes != null ? BlockFactory.decode(block_bytes) : null;
		}else{
			block = tryReadBlock(Long.MAX_VALUE, address);
		}

		if(block != null)
			return block;

		byte[] blockBytes = blocks.readAt(address, size);

		return BlockFactory.decode(blockBytes);
	}

	private Block tryReadBlock(long timestamp, long address) throws IOException{
		if(address <= 0){
			throw new RuntimeException("position_bree: " + address);
		}
		
		long root_table_id = blocks.getBucketId();
		
		byte[] block_bytes = storage.controller.syncStore.readPage(timestamp, root_table_id, address);
		
		// Null means no page version is visible at this timestamp, and the caller falls back to
		// the bucket.
		if(block_bytes == null)
			return null;
		
		Block block = BlockFactory.decode(block_bytes);
		
		return block;
	}
}
