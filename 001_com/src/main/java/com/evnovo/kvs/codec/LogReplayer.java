package com.evnovo.kvs.codec;

import com.evnovo.kvs.ds.RvLogException;
import com.evnovo.kvs.log.BlockType;
import com.evnovo.kvs.log.LogEntry;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LogReplayer {
	
	private BlockReader store;
	private LogCursor logReader;
	public HashMap<Long, Long> keyOffsets;
	public long lastPos = -1;
	public long minPos = Long.MAX_VALUE;
	
	public LogReplayer(BlockReader store) {
		super();
		this.store = store;
		this.logReader = new LogCursor(store.index);
	}

	/**
	 * Replays the log. If the log ends with an unknown
	 * token, the log file is truncated after the last
	 * log info record and the log is replayed again.
	 */
	public void recover() {
		try {			
			long limit = replayLog();
			if(limit != 0) {
				System.out.println("Fix broken log");
				// truncate log file
				logReader.file.truncate(limit);
				// reset readers
				store.cache.reset();
				replayLog();
			}
			applyOffsets();
		} catch (Exception ex) {
			throw new RvLogException(ex);
		}
	}
	
	private void applyOffsets() throws IOException {
		// advance each key's offset past its stored block
		for(Map.Entry<Long, Long> entry : keyOffsets.entrySet()) {
			Long key = entry.getKey();
			Long offset = entry.getValue();
			KeyId keyId = new KeyId(key, offset);
            EntryLocation el = store.cache.entries.get(keyId);
			byte[] b = store.readBlock(el.offset, el.length);
			entry.setValue(offset + b.length);
			lastPos = el.position; 
			if(el.position < minPos) {
				minPos = el.position; 
			}
		}		
	}

	private long replayLog() throws IOException {
		this.keyOffsets = new HashMap<>();
		boolean done = false;
		logReader.position = 128L;
		long trimLimit = logReader.position;
		RblockStats stats = new RblockStats();
		while (logReader.file.size() > logReader.position) {
			byte type = logReader.file.readByte(logReader.position);
			if(type == 80) {
				// checkpoint
				logReader.readCheckpoint();
			} else if(type == 81) {
				// log info
				logReader.readLogInfo();
				trimLimit = logReader.position;
			} else if(type == 75) {
				// rblock
				BlockType bt = logReader.readRblock();
				long pos = logReader.position;								
				// counter:
                int blockType = bt.blockType();
                int blockSize = bt.blockSize();
				stats.totalSize += blockSize;
				if(blockType == 50) {
					stats.mixedIdxSize += blockSize;
				}
				if(blockType == 55) {
					stats.idxSize += blockSize;
				}
				if(blockType == 60) {
					stats.type60Size += blockSize;
				}
				if(blockType == 61) {
					stats.type61Size += blockSize;
				}				
				if(blockType == 65) {
					stats.type65Size += blockSize;
				}
                				
				// update memory reference for new values:
				logReader.skip(bt.blockSize());				
				KeyId keyId = new KeyId(bt.keyId, bt.offset);				
				EntryLocation loc = new EntryLocation(pos, bt.storeOffset, bt.length);			

                store.cache.entries.put(keyId, loc);

                Long pid = keyOffsets.get(bt.keyId);
				if(pid != null) {
					if(pid < bt.offset) {
						keyOffsets.put(bt.keyId, bt.offset);
					}
				} else {
					keyOffsets.put(bt.keyId, bt.offset);
				}
                stats.rblockCount++;
			} else if(type == 76) {
				// record
				LogEntry entry = logReader.readRecord();
				MetaRecord mr = new MetaRecord(entry.key, entry.position, entry.payload);
				store.applyRecord(mr, entry);
			} else {
				done = true;
				break;
			}			
		}
		
		// log ended cleanly: nothing to truncate
		if(!done) {
			trimLimit = 0;
		}
		return trimLimit;
	}
}
