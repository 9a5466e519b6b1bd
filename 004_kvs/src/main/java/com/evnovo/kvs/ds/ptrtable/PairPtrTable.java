/*
 * Stores fixed 16-byte nodes in a DataFile, each a value long followed by a companion long, and
 * addresses them by byte offset. The first 1024 bytes are reserved: a new file gets 128 longs of
 * -1 there, then the header (nextFreeBlock and the free-list head) is written over the start of
 * that region, and nodes are appended from position onward. Freed nodes form a singly linked free
 * list whose links are negated offsets, with -1 marking the end. allocate and allocatePair append
 * at position and do not take nodes from that list.
 */
package com.evnovo.kvs.ds.ptrtable;

import com.evnovo.kvs.codec.ByteStream;
import com.evnovo.kvs.ds.exception.PtrTableException;
import com.evnovo.kvs.storage.DataFile;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class PairPtrTable extends AbstractPtrTable {

	/**
	 * readHeader and writeHeader move this many bytes at offset 0, though only the first two longs
	 * are decoded.
	 */
	public static final int headerSize = 16 * 4;
	public static final int nodeSize = 8 * 2;
	public static final int initialNodes = 128;

	/**
	 * Byte offset of the next node to append; allocate requires it to be a multiple of nodeSize.
	 */
	public AtomicLong position;

	/**
	 * Set to 1024 for new files and persisted in the header, but no method here changes it
	 * afterwards.
	 */
	private long nextFreeBlock;
	/**
	 * Head of the free list as a negated node offset, or -1 when the list is empty; each change is
	 * written back with writeHeader.
	 */
	private long nextFreePointer;
	private DataFile storage;

	public PairPtrTable(final DataFile file) {
		nextFreeBlock = 1024;
		nextFreePointer = -1;

		storage = file;

		try {

			// An empty file is initialised: 128 longs of -1 fill bytes 0 to 1023, then writeHeader
			// overwrites the start of that region.
			if (file.size() == 0) {

				int offset = 0;

				final ByteStream stream = new ByteStream(1024);

				for (int i = 0; i < initialNodes; i += 1) {
					stream.writeLong(-1);
					offset += 8;
				}

				// Ensures the buffer is exactly 1024 bytes, so the reserved region ends where the
				// first node begins.
				if (stream.data.length != 1024) {
					System.out.println("parser.buf.length: " + stream.data.length);
					throw new RuntimeException("parser.buf.length != 1024");
				}

				file.write(0, stream.data);

				writeHeader();

			} else {
				readHeader();
			}

			position = new AtomicLong(file.size());

			// In buffered mode appending restarts at 1024, the first byte after the reserved
			// region, whatever the file's current length.
			if (file.mode == DataFile.MODE_BUFFERED) {
				position = new AtomicLong(1024);
			}

		} catch (final Exception e) {
			throw new PtrTableException(e);
		}

	}

	@Override
	public String getStorageName() {
		return storage.getPath();
	}

	@Override
	public DataFile getStorage() {
		return storage;
	}

	/**
	 * Follows the free list from its head, negating each link to get an offset and reading the
	 * link stored there until it meets -1; e.g. head -1056, node 1056 holds -1040, node 1040 holds
	 * -1, giving 2.
	 */
	public void countFree() {

		long ptr;
		long ckey;
		int k = 0;

		ckey = nextFreePointer;

		while (ckey != -1) {

			ptr = ckey * -1;

			ckey = readValue(ptr);

			k += 1;
		}

		System.out.println("n free pointer: " + k);

	}

	/**
	 * Overwrites both longs of the node at ptr, whereas writeValue changes only the first 8 bytes.
	 */
	public void writePair(final long ptr, final long value, final long cptr) {

		try {

			final ByteStream stream = new ByteStream(nodeSize);
			stream.writeLong(value);
			stream.writeLong(cptr);

			storage.write(ptr, stream.data);

		} catch (final Exception e) {
			throw new PtrTableException(e);
		}

	}

	/**
	 * Writes a whole node whose companion long is reset to -1.
	 */
	private void writeNode(final long ptr, final long value) {

		try {

			final ByteStream stream = new ByteStream(nodeSize);
			stream.writeLong(value);
			stream.writeLong(-1);

			storage.write(ptr, stream.data);

		} catch (final Exception e) {
			throw new PtrTableException(e);
		}

	}

	/**
	 * Writes only the first long at ptr, so the companion long already in the node is left as it
	 * was.
	 */
	private void writeSlot(final long ptr, final long value) {

		try {

			final ByteStream stream = new ByteStream(8);
			stream.writeLong(value);

			storage.write(ptr, stream.data);

		} catch (final Exception e) {
			throw new PtrTableException(e);
		}

	}

	private void placeholder() {
	}

	private long advancePosition() {
		return position.getAndAdd(nodeSize);
	}

	// free-list links are stored as negated pointers
	private long popFree(final long value) {
		final long ptr = nextFreePointer * -1;
		// The link has to be read before writeNode overwrites this node with the caller's value,
		// or the rest of the list would be lost; with head -1040 the node returned is 1040.
		final long ckey = readValue(ptr);
		nextFreePointer = ckey;

		writeHeader();
		writeNode(ptr, value);

		return ptr;
	}

	@Override
	public void writeValue(final long ptr, final long value) {
		writeSlot(ptr, value);
	}

	@Override
	public long allocate(final long value) {
		if (value == 0) {
			throw new RuntimeException("ptr == 0");
		}

		// The returned offset is the one read before advancing, e.g. 1024 on the first call and
		// 1040 on the next.
		final long c_position = position.get();

		if (c_position % nodeSize != 0) {
			throw new RuntimeException("(c_position % 16 != 0)");
		}

		writeNode(c_position, value);

		advancePosition();

		return c_position;
	}

	@Override
	public long allocatePair(final long value, final long ckey) {
		if (value == 0) {
			throw new RuntimeException("ptr == 0");
		}

		final long c_position = position.get();

		if (c_position % nodeSize != 0) {
			throw new RuntimeException("(c_position % 16 != 0)");
		}

		// Same as allocate, except ckey is stored as the companion long instead of -1.
		writePair(c_position, value, ckey);

		advancePosition();

		return c_position;
	}

	@Override
	public long readValue(final long ptr) {

		try {

			// Reads the full 16-byte node and discards the companion long, so ptr is expected to
			// be a node start.
			final byte[] bytes = new byte[nodeSize];

			storage.read(ptr, bytes);

			final ByteStream stream = ByteStream.wrap(bytes);

			final long value = stream.readLong();
			stream.readLong();

			return value;

		} catch (final Exception e) {
			throw new PtrTableException(e);
		}

	}

	@Override
	public long[] readPair(final long ptr) {

		try {

			final byte[] bytes = new byte[nodeSize];

			storage.read(ptr, bytes);

			final ByteStream stream = ByteStream.wrap(bytes);

			final long value = stream.readLong();
			final long ckey = stream.readLong();

			return new long[] { value, ckey };

		} catch (final Exception e) {
			throw new PtrTableException(e);
		}

	}

	private void writeHeader() {

		try {

			// nextFreeBlock and nextFreePointer become the first two longs of the headerSize block
			// written at offset 0.
			final ByteStream stream = ByteStream.wrap(new byte[headerSize]);
			stream.writeLong(nextFreeBlock);
			stream.writeLong(nextFreePointer);

			storage.write(0, stream.data);

		} catch (final Exception e) {
			throw new PtrTableException(e);
		}
	}

	private void readHeader() {

		try {

			final byte[] bytes = new byte[headerSize];
			storage.read(0, bytes);

			final ByteStream stream = ByteStream.wrap(bytes);

			nextFreeBlock = stream.readLong();
			nextFreePointer = stream.readLong();

		} catch (final Exception e) {
			throw new PtrTableException(e);
		}

	}

	@Override
	public long size() {
		return position.get();
	}

	@Override
	public void flush() {
		try {
			storage.sync();
		} catch (final Exception e) {
			throw new PtrTableException(e);
		}
	}

	public void printHeader() {

		System.out.println("--------------------- print_header ------------------------");
		System.out.println("next_free_block: " + nextFreeBlock);
		System.out.println("next_free_pointer: " + nextFreePointer);
		System.out.println("--------------------- print_header ------------------------");

	}

	/**
	 * Prints the 128 reserved longs, then a fixed 10000 nodes from offset 1024, read as two 8-byte
	 * steps each and numbered from 128, whatever the table's size.
	 */
	@Override
	public void dump() {

		dumpInitial();

		int i = 0;

		long ptr = 1024;

		while (i < 10000) {

			final long value = readValue(ptr);

			ptr += 8;
			final long cKey = readValue(ptr);

			ptr += 8;

			System.out.println((i + 128) + " ptr: " + value + ", " + cKey);

			i += 1;
		}

	}

	private void dumpInitial() {

		int i = 0;

		long ptr = 0;

		while (i < initialNodes) {

			final long value = readValue(ptr);

			System.out.println(i + " ptr: " + value);

			ptr += 8;

			i += 1;

		}
	}

	private void freeNode(final long ptr) {

		final long value = readValue(ptr);

		// A freed node holds a negative link (-1 or a negated offset), so a negative stored value
		// is treated as already freed.
		if (value < 0) {
			throw new RuntimeException("attempt to delete this pointer twice");
		}

		// Pushes the node: it stores the old head and the head becomes its negated offset, e.g.
		// freeing 1056 with head -1040 writes -1040 into node 1056 and sets the head to -1056.
		writeNode(ptr, nextFreePointer);

		nextFreePointer = ptr * -1;

		writeHeader();

	}

	/**
	 * Pushes all listed nodes with one header write: the first links to the old head, each later
	 * one to its predecessor, and the last becomes the head, so [1040, 1056] with head -1 gives
	 * head -1056, then 1040, then the end. An empty list changes nothing.
	 */
	public void releaseList(List<Long> pgptrs) {

		long ptr;
		long next;

		int i = 0;
		final int size = pgptrs.size();

		if (size == 0) {
			return;
		}

		final long head = nextFreePointer;

		ptr = pgptrs.get(0);

		writeNode(ptr, head);

		i = 1;

		while (i < size) {

			next = pgptrs.get(i);

			writeNode(next, pgptrs.get(i - 1) * -1);

			i = i + 1;
		}

		nextFreePointer = pgptrs.get(size - 1) * -1;
		writeHeader();

	}

}
