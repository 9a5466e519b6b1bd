/*
 * Reads versioned blocks and timestamps from one log file. The LogCache keeps only the newest
 * LogEntry per MetaRecord and the newest EntryLocation per offset/length key. Older versions are
 * reached by following each header's prevPos link backwards through the file until a version old
 * enough for the requested timestamp turns up.
 */
package com.evnovo.kvs.codec;

import com.evnovo.kvs.buffer.ByteReader;
import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.header.BlockType;
import com.evnovo.kvs.header.LogEntry;

import java.io.IOException;
import java.util.Map;

public class BlockReader {

	public RvLogFile file;
	public LogCache cache;
	public Datastore2 dataRoot;
	
	public BlockReader(Datastore2 datastoreImpl, LogCache cache, RvLogFile file) {
		this.dataRoot = datastoreImpl;
		this.cache = cache;
		this.file = file;
	}

	public void putEntry(MetaRecord record, LogEntry entry) {
		this.cache.put(record, entry);
	}

	public Long lookupTs(MetaRecord record) {
		LogEntry entry = this.cache.get(record);
		Long r = null;
		if (entry != null) {
			r = entry.ts;
		}
		return r;
	}

	/**
	 * Returns null when the record is uncached or when even the oldest chained version starts
	 * after index_pos; each older 36-byte entry ends at the previous entry's prevPos.
	 */
	public Long lookupTsAt(MetaRecord m, long index_pos) {
		LogEntry entry = this.cache.get(m);
		if (entry != null) {

			// walk back through older entries until one starts at or before index_pos
			while (entry.prevPos != -1L) {
				if (index_pos >= entry.startPos) {
					break;
				}
				byte[] h_data = this.readRaw(entry.prevPos - 36L, 36);
				entry = LogEntry.decode(h_data);
			}
			if (index_pos >= entry.startPos) {
				return entry.ts;
			}
		}
		return null;
	}

	public byte[] readBlock(long ts, long log_offset,
			long len) {

		KeyId key = new KeyId(log_offset, len);
		EntryLocation e = this.cache.locations.get(key);
		if (e != null) {
			// A request newer than the cached version uses that version directly. Otherwise the
			// chain is walked; e.g. cached ts 50 with a request for 40 yields the first older
			// version whose ts is at most 40.
			if (ts > e.ts) {
				return this.readBlockBytes(e.header, e.position);
			}
			e = findLocation(e.position, ts);
		}
		if (e != null) {
			return this.readBlockBytes(e.header, e.position);

		}
		return null;
	}

	private EntryLocation findLocation(long ptr,
			long ts) {

		// Each version is preceded by a 37-byte BlockType header, which is read here and skipped
		// again on return; null means every chained version is newer than ts.
		long pos = ptr - 37L;
		BlockType type = this.readType(pos);

		while (type.prevPos != -1L) {
			if (ts >= type.ts) {
				// Break here and use type as return value
				break;
			}
			pos = type.prevPos - 37L;
			type = this.readType(pos);

		}

		if (ts < type.ts) {
			return null;
		}
		return new EntryLocation(pos + 37L
				, type.header, type.ts);
	}

	public byte[] readBlockBytes(int ts, long pagePos) {
		// The int header word named ts supplies the stored length to read, plus the raw length and
		// encoding used for decoding.
		int type = BlockType.storedLength(ts);
		int len = BlockType.rawLength(ts);
		byte[] encoded = this.readBytes(pagePos, type);
		byte[] block = BlockWriter.decodeBlock(BlockType.encoding(ts), len,
				encoded);
		return block;
	}
	
	public byte[] readBytes(long pos, int len) {
		return readRaw(pos, len);
	}

	private byte[] readRaw(long pos, int length) {
		byte[] result = new byte[length];
		this.file.read(result, pos);
		return result;
	}
	
	private BlockType readType(long pos) {
		byte[] data = this.readRaw(pos, 37);
		ByteReader h = ByteReader.wrap(data);
		h.rewind();
		return BlockType.read(h);
	}

	private LogEntry readEntry(long pos) {
		byte[] data = this.readRaw(pos, 36);
		return LogEntry.decode(data);
	}

	private EntryLocation findEntry(KeyId key) {
		return this.cache.locations.get(key);
	}

	private EntryLocation findEntry(long start_ts, long pos) {
		KeyId key = new KeyId(start_ts, pos);
		return findEntry(key);
	}

	/**
	 * Bytes reach the file before the cache learns their locations, and the end-of-file mark is
	 * set last.
	 */
	private void loadCache(LogBatch batch) throws IOException {
		this.file.write(batch.encode());
		this.cache.locations.putAll(batch.locations);

		for (Map.Entry<MetaRecord, LogEntry> entry : batch.entries
				.entrySet()) {
			putEntry(entry.getKey(), entry.getValue());
		}

		this.file.setEof();
	}
}
