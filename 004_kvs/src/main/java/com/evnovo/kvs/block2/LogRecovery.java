package com.evnovo.kvs.block2;

import com.evnovo.kvs.ds.exception.RvLogException;
import com.evnovo.kvs.record.Anchor;
import com.evnovo.kvs.record.ExtendedRecord;
import com.evnovo.kvs.record.Marker;
import com.evnovo.kvs.record.NodeInfo;
import com.evnovo.kvs.record.Payload;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

// 001 codec.LogReplayer, joined as the 2.0 LogRecovery that RvController calls.
// Records: 80 commit start (Anchor), 81 commit end (Marker), 75 block version (Payload),
// 76 tree root (ExtendedRecord).
public class LogRecovery {
	
	private LogConfig store;
	private VersionReader logReader;
	// bucket id -> end of its highest block that is still in the log
	public HashMap<Long, Long> offsets;
	public long lastPos = -1;
	// oldest timestamp of a block version in the log
	public long minOffset = Long.MAX_VALUE;
	
	public LogRecovery(LogConfig store) {
		super();
		this.store = store;
		this.logReader = new VersionReader(store);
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
				store.logFile.truncate(limit);
				// reset readers
				store.store.clear();
				replayLog();
			}
			applyOffsets();
		} catch (Exception ex) {
			throw new RvLogException(ex);
		}
	}
	
	private void applyOffsets() throws IOException {
		// advance each key's offset past its stored block
		for(Map.Entry<Long, Long> entry : offsets.entrySet()) {
			Long key = entry.getKey();
			Long offset = entry.getValue();
			LongPairKey keyId = new LongPairKey(key, offset);
            RecordVersions el = store.store.pages.get(keyId);
			byte[] b = logReader.readVersion(Long.MAX_VALUE, key, offset);
			entry.setValue(offset + b.length);
			lastPos = el.lsn; 
			if(el.lsn < minOffset) {
				minOffset = el.lsn; 
			}
		}		
	}

	private long replayLog() throws IOException {
		this.offsets = new HashMap<>();
		boolean done = false;
		long position = RvLogFile.HEADER_SIZE;
		long size = store.logFile.getLength();
		long trimLimit = position;
		while (size > position) {
			byte type = store.logFile.readByte(position);
			if(type == 80 && position + Anchor.SIZE <= size) {
				// checkpoint
				position += Anchor.SIZE;
			} else if(type == 81 && position + Marker.SIZE <= size) {
				// log info
				position += Marker.SIZE;
				trimLimit = position;
			} else if(type == 75 && position + Payload.SIZE <= size) {
				// rblock
				NodeInfo bt = Payload.fromBytes(logReader.readAt(position, Payload.SIZE)).node;
				long pos = position + Payload.SIZE;
				position = pos + NodeInfo.dataOf(bt.level);
				if(position > size) {
					done = true;
					break;
				}
				// update memory reference for new values:
				LongPairKey keyId = new LongPairKey(bt.left, bt.right);
				RecordVersions loc = new RecordVersions(pos, bt.level, bt.low);

                store.store.pages.put(keyId, loc);

                Long pid = offsets.get(bt.left);
				if(pid != null) {
					if(pid < bt.right) {
						offsets.put(bt.left, bt.right);
					}
				} else {
					offsets.put(bt.left, bt.right);
				}
			} else if(type == 76 && position + ExtendedRecord.SIZE <= size) {
				// record
				ExtendedRecord entry = ExtendedRecord.fromBytes(logReader.readAt(position, ExtendedRecord.SIZE));
				position += ExtendedRecord.SIZE;
				store.store.put2(new ByteLongIntKey(entry.flags, entry.extra, entry.count), entry);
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
