/*
 * Pairs the log indexes with the redo log and reads blocks back from the log file. writeBatch
 * appends a BlockBuffer's pending blocks as a single write, merges the buffer's offsets into
 * recordIndex and the per-type tables, and then stores the new log pointer in the header. readPage
 * serves the version of a record that matches a position by walking back the prev chain of 39-byte
 * record headers. readBlock unpacks size, id and codec type from a flags int, then decodes the
 * bytes it reads.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.records.NodeInfo;
import com.evnovo.parcer.TDataParcer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Page store and read operations
 */
public final class PageStore {

	public LogIndexes index;
	public RedoLog log;
	public Datastore2 store;
	CacheIndex writer;

	public PageStore(Datastore2 store, String name) throws IOException {
		this.store = store;
		this.writer = new CacheIndex(store);
		this.index = new LogIndexes();
		this.log = new RedoLog(store, store.datastorePath + name, store.config.get_rw_mode());
	}

	public final void writeBatch(BlockBuffer buffer) throws IOException {

		// Capacity is the buffer's byte span. put throws BufferOverflowException if the blocks
		// exceed it, and array() returns the whole backing array, so the blocks should fill it
		// exactly.
		final ByteBuffer bb = ByteBuffer.allocate((int)(buffer.endPos - buffer.startPos));
		for(int i=0; i<buffer.pendingBlocks.size(); i++) {
			bb.put(buffer.pendingBlocks.get(i));
		}

		final RedoLog r = this.log;
		r.append2(bb.array());
		this.index.recordIndex.putAll(buffer.offsetIndex);

		for (Map.Entry<ByteLongIntKey, Long> entry : buffer.keyPositions.entrySet()) {
			this.putEntry(entry.getKey(), entry.getValue());
		}

		// Rewrites the header so the advanced log pointer is stored; recovery scans only up to the
		// pointer in the header.
		this.log.flush();
	}

	/**
	 * Precondition: tablesByType holds a map for the key's first byte.
	 */
	public final void putEntry(ByteLongIntKey ctx, Long pos) {
		this.index.tablesByType.get(ctx.getFirst()).put(ctx, pos);
	}

	public final LogLocation findEntry(LongPairKey key) { return this.index.recordIndex.get(key);}

	public final LogLocation getEntry(long ctx, long doc) {
		return this.index.recordIndex.get( new LongPairKey(ctx, doc));
	}


	public final byte[] readPage(long position, long ctx, long doc) throws IOException {

		byte[] buf = null;

		final LongPairKey rk = new LongPairKey(ctx, doc);
		LogLocation loc = this.index.recordIndex.get(rk);


		if(loc != null) {

			// Positions past the current record's end are served by the current block. Earlier
			// positions walk back through prev to the newest record whose ptr is at or below the
			// position.
			if (position <= loc.end) {

				long pos = loc.start;

				// each record is preceded by a 39 byte header
				long offset = pos - 39;
				NodeInfo r = this.readRecord(offset);


				// Example: ptrs 300, 200 and 100 with position 250 stop at 200. Position 50
				// reaches 100, whose prev is -1, and the method returns null.
				while (r.prev != -1 && position < r.ptr) {
					offset = r.prev - 39;
					r = this.readRecord(offset);
				}

				if (position < r.ptr) {
					loc = null;
				}  else {
					loc = new LogLocation(offset + 39, r.flags, r.ptr);
				}

			} else {
				buf = this.readBlock(loc.size, loc.start);
				return buf;
			}
		}


		if(loc != null) {
			buf = this.readBlock(loc.size, loc.start);
			return buf;
		}

		return null;
	}



	public final byte[] readBlock(int flags, long start) throws IOException {

		int size = NodeInfo.sizeOf(flags);
		int type = NodeInfo.idOf(flags);

		byte[] buf =  this.readBytes(start, size);


		return BlockCodec.decodeBlock(NodeInfo.typeOf(flags), type, buf);
	}
	public final byte[] readRaw(long start, int size) throws IOException {
		return this.readBytes(start, size);
	}

	private byte[] readBytes(long start, int size) throws IOException {

		byte[] buf = new byte[size];
		this.log.file.readAt(buf, start);

		return buf;
	}

	private NodeInfo readRecord(long pos) throws IOException {

		// 39 = type byte 1 + three longs 24 + short 2 + long 8 + int 4. The type byte is read only
		// to skip past it.
		byte[] buf = this.readBytes(pos, 39);

		TDataParcer p = TDataParcer.create_reader(buf);

		byte type = p.read_byte();

		NodeInfo ni = new NodeInfo();

		ni.ptr = p.read_long();
		ni.prev = p.read_long();
		ni.next = p.read_long();
		ni.size = p.read_short();
		ni.length = p.read_long();
		ni.flags = p.read_int();

		return ni;
	}
}
