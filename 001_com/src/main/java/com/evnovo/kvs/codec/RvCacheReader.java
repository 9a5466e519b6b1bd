/*
 * Serves reads of cached blocks from the log. A key built from two longs selects the newest log
 * location in the shared pending-writes map. When the requested position is not past that entry,
 * the reader walks back through block headers in the log file to an older version. A located block
 * is read as raw bytes and decoded by BlockWriter, using the size, result size and type packed
 * into the entry's info int.
 */
package com.evnovo.kvs.codec;

import com.evnovo.kvs.buffer.BufferWriter;
import com.evnovo.kvs.block.BlockType;

import java.io.IOException;

public class RvCacheReader {

	private RvLogFile file;

	private PendingWrites cache;
	
	public RvCacheReader(BlockReader blockReader) {
		
		// Uses the BlockReader's own pending-writes map and log file, so entries it holds are the
		// ones looked up here.
		this.cache = blockReader.cache;
		this.file = blockReader.index;
		
	}
	
	

	/**
	 * Returns the decoded block for key (rk, rv) as of position, or null when the key has no
	 * cached entry or every block in its chain lies after position. Example: with the newest entry
	 * at position 50, a read at 60 returns it directly, while a read at 40 walks back through
	 * older headers.
	 */
	public byte[] readCached(long position, long rk, long rv) throws IOException {

		KeyId identifier = new KeyId(rk, rv);
		EntryLocation historyEntry = this.cache.blocks.get(identifier);

		EntryLocation result = null;

		if (historyEntry != null) {

			// The comparison is strict, so a read at exactly the newest entry's position also goes
			// through the header walk.
			if (position > historyEntry.position) {
				// latest cached block is new enough
				return readBlock(historyEntry.info, historyEntry.offset);
			}

			// max block byte position
			long position_byte = historyEntry.offset;

			result = findBlock(position_byte, position);
		}

		if (result != null) {
			return readBlock(result.info, result.offset);
		}

		return null;

	}

	// Walks back from the newest block through the chain of earlier blocks
	// and returns the first one not after the position; block headers are 37 bytes
	private EntryLocation findBlock(long position_byte, long position) throws IOException {
		
		long blockPosition = position_byte - 37;
		
		// read file
		BlockType block = readBlockHeader(blockPosition);

		// Stops at the first header whose position is at or before the target, or at the chain's
		// start, where previousOffset is -1.
		while (block.previousOffset != -1 && position < block.position) {

			blockPosition = block.previousOffset - 37;
			block = readBlockHeader(blockPosition);
		}

		// The oldest block in the chain may itself be newer than the target, and then there is no
		// version to return.
		if (position < block.position) {
			return null;
		}
				
		// Adds the header length back, so the offset points past the header just as the newest
		// entry's offset does when it is passed to readBlock.
		return new EntryLocation(blockPosition + 37, block.info, block.position);
	}

	private byte[] readBlock(int entryLocation, long position) throws IOException {

		long blockPosition = position;
		int _size = BlockType.size(entryLocation);
		int _crc = BlockType.resultSize(entryLocation);
		int _type = BlockType.type(entryLocation);

		byte[] block_with_header = readRaw(blockPosition, _size);

		return BlockWriter.decodeBlock(_type, _crc, block_with_header);

	}



	public EntryLocation getEntry(KeyId identifier) {

		return this.cache.blocks.get(identifier);

	}

	

	public byte[] readRaw(long position_byte, int size) throws IOException {
		
		return readFile(position_byte, size);

	}

	private byte[] readFile(long position, int toReadLength) throws IOException {

		byte[] bytes = new byte[toReadLength];

		file.readAt(bytes, position);
		
		return bytes;
	}

	

	private BlockType readBlockHeader(long position) throws IOException {
		
		byte[] file_dump = readFile(position, 37);

		BufferWriter reader = BufferWriter.wrap(file_dump);

		// The leading int is read only to move past it.
		reader.getInt();
		BlockType blockType = null;

		// the header holds two records, the second one is returned
		blockType = BlockType.read(reader);
		blockType = BlockType.read(reader);

		return blockType;

	}

}
