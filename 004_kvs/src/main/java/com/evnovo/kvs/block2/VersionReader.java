/*
 * Reads a block's bytes from the log as they were at a given lsn. The LogIndex gives the newest
 * version's location. When that version is not older than lsn, the headers in front of each record
 * body are followed to older versions until one qualifies.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.codec.ByteStream;
import com.evnovo.kvs.record.NodeInfo;

import java.io.IOException;

public class VersionReader {
	
	private RvLogFile logFile;
	private LogIndex store;
	
	public VersionReader(LogConfig config) {
		store = config.store;
		logFile = config.logFile;
	}

	public byte[] readVersion(long lsn, long bucketId, long blockId) throws IOException {
		LongPairKey locationKey = new LongPairKey(bucketId, blockId);
		RecordVersions loc = store.pages.get(locationKey);
		if(loc != null) {
			// The newest version is returned only when lsn is strictly greater than its lsn; an
			// equal lsn walks the chain.
			if(lsn > loc.lsn)
				return readRecord(loc.size, loc.offset);
			loc = findVersion(loc.offset, lsn);
		}
		if(loc != null)
			return readRecord(loc.size, loc.offset);
		return null;
	}

	// walks the chain of older versions until one is visible at lsn
	private RecordVersions findVersion(long offset, long lsn) throws IOException {
		// Each body is preceded by a 37-byte header, the length readNode reads. Its high field
		// points at the previous version's body and -1 ends the chain. A body at 1000 has its
		// header at 963.
		offset = offset-37;
		NodeInfo node = readNode(offset);
		while(true) {
			if(node.high == -1) 
				break;
			if(lsn >= node.low) break;
			offset = node.high - 37;
			node = readNode(offset);
		}
		// Reached when the chain ended before any version with low ≤ lsn was found, so nothing is
		// visible at lsn.
		if(lsn < node.low)
			return null;
		RecordVersions loc = new RecordVersions(offset+37, node.level, node.low);
		return loc;
	}

	private byte[] readRecord(int size, long offset) throws IOException {
		int bodySize = NodeInfo.dataOf(size);
		int level = NodeInfo.levelOf(size);
		int kind = NodeInfo.kindOf(size);
		byte[] payload = readAt(offset, bodySize);
		return BlockSerializer.transcodeBlock(kind, level, payload);
	}

	public RecordVersions getLocation(LongPairKey key) {
		return store.pages.get(key);
	}
	
	public byte[] readAt(long offset, int length) throws IOException {
		return readRawBytes(offset, length);
	}

	private byte[] readRawBytes(long offset, int size) throws IOException {
		byte[] buffer = new byte[size];
		logFile.readBytes(buffer, offset);
		return buffer;
	}

	private NodeInfo readNode(long offset) throws IOException {
		byte[] n = readRawBytes(offset, 37);
		ByteStream stream = ByteStream.wrap(n);
		// The first byte is consumed and discarded so that NodeInfo parsing starts at the next
		// byte.
		int level_type = stream.readByte();
		NodeInfo bottom = NodeInfo.readFrom(stream);
		return bottom;
	}


}
