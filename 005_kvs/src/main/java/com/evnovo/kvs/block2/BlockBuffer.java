/*
 * Accumulates record byte arrays in append order and tracks the span they cover: endPos starts at
 * the given start and grows by each record's length, so endPos - startPos is the buffered byte
 * count.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.records.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class BlockBuffer {
	
	public ArrayList<byte[]> pendingBlocks = new ArrayList<>();
	
	public Map<LongPairKey, LogLocation> offsetIndex;
	
	public Map<ByteLongIntKey, Long> keyPositions;
	
	long startPos;
	long endPos;
	
	public BlockBuffer(long startPos) {
		this.startPos = startPos;
		this.endPos = startPos;
		offsetIndex = new HashMap<>();
		keyPositions = new HashMap<>();
	}

	
	public final void append(Record rec) {
		pendingBlocks.add(rec.data);
		endPos += rec.data.length;
	}
}
