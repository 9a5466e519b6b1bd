package com.evnovo.kvs.block2;

import com.evnovo.kvs.record.ExtendedRecord;

import java.util.HashMap;
import java.util.Map;

// in-memory index of the redo log: the newest version of each block, and the newest
// root record (type 76) of each tree, kept by tree type until RootFlusher writes them out
public class LogIndex {
	public Map<LongPairKey, RecordVersions> pages = new HashMap<>();
	// CheckpointWriter registers the blocks it appends here: the same map
	public Map<LongPairKey, RecordVersions> offsets = pages;

	// tree types 5, 6: IDX_ROOT of an index tree
	public Map<ByteLongIntKey, ExtendedRecord> checkpointRecords = new HashMap<>();
	// type 8: RP of a key-value index
	public Map<ByteLongIntKey, ExtendedRecord> metaRecords = new HashMap<>();
	// types 0, 1, 4, 7, 9: roots of the system tables, kept in the root page
	public Map<ByteLongIntKey, ExtendedRecord> logRecords = new HashMap<>();
	// type 2: PNR of a kind
	public Map<ByteLongIntKey, ExtendedRecord> beginRecords = new HashMap<>();
	// type 3: R3 of an index set
	public Map<ByteLongIntKey, ExtendedRecord> endRecords = new HashMap<>();

	private Map<ByteLongIntKey, ExtendedRecord> tableOf(byte type) {
		switch (type) {
		case 2:
			return beginRecords;
		case 3:
			return endRecords;
		case 5:
		case 6:
			return checkpointRecords;
		case 8:
			return metaRecords;
		default:
			return logRecords;
		}
	}

	public void put2(ByteLongIntKey key, ExtendedRecord record) {
		tableOf(key.getFirst()).put(key, record);
	}

	public ExtendedRecord get2(ByteLongIntKey key) {
		return tableOf(key.getFirst()).get(key);
	}

	public void clear() {
		pages.clear();
		checkpointRecords.clear();
		metaRecords.clear();
		logRecords.clear();
		beginRecords.clear();
		endRecords.clear();
	}
}
