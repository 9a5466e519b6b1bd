/*
 * Keeps a file of 16-byte nodes of two longs each, addressed by byte offset. A reserved 1024-byte
 * region at the start begins with a header holding nextFreeBlock and nextFreePointer. allocate and
 * allocateWith write a node at position and advance it by one node; setValue, readFirst and
 * readPair work on nodes in place. Freed nodes form a linked list: the head is kept negated in the
 * header, and each free node holds the next link, also negated, in its first long. The header is
 * rewritten on every free-list change, and flush syncs the file.
 */
package com.evnovo.kvs.ds.pointer;

import com.evnovo.kvs.buffer.BufferWriter;
import com.evnovo.kvs.ds.exception.PtrTableException;
import com.evnovo.kvs.file.DsFile;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class PointerTable extends PointerTableBase {

	public static final int HEADER_SIZE = 64;
	public static final int NODE_SIZE = 16;
	public static final int FREE_BLOCK_COUNT = 128;

	/**
	 * Byte offset of the next node to allocate. It starts at the file length, or at 1024 for
	 * storage type 3, and grows by NODE_SIZE per allocation.
	 */
	public AtomicLong position;
	private long nextFreeBlock = 8 * FREE_BLOCK_COUNT;
	// Head of the free list, stored negated; -1 when the list is empty
	private long nextFreePointer = -1;

	private DsFile storage;

	@Override
	public String getStorageName() {
		return storage.getName();
	}

	@Override
	public DsFile getStorage() {
		return storage;
	}

	public PointerTable(DsFile storage) {
		this.storage = storage;
		try {
			// A new file gets its whole reserved region filled with -1 longs, and flushHeader then
			// overwrites the start with the header.
			if (storage.length() == 0) {
				BufferWriter parser = new BufferWriter(8 * FREE_BLOCK_COUNT);
				for (int k = 0, offset = 0; k < FREE_BLOCK_COUNT; k++, offset += 8) {
					parser.writeLong(-1L);
				}
				if (parser.buffer.length != 8 * FREE_BLOCK_COUNT) {
					System.out.println("parser.buf.length: " + parser.buffer.length);
					throw new RuntimeException("parser." + "buf.length != " + 8 * FREE_BLOCK_COUNT);
				}
				storage.write(0, parser.buffer);
				flushHeader();

			} else {
				readHeader();
			}
			this.position = new AtomicLong(storage.length());
			if (storage.type == 3) {
				this.position = new AtomicLong(8 * FREE_BLOCK_COUNT);
			}
		} catch (Exception e) {
			throw new PtrTableException(e);
		}
	}

	public void printFreeList() {
		int n = 0;
		long n_free_pointer = nextFreePointer;
		// Walks from the head, negating each stored link back into an offset, until the -1 end
		// marker. Example: head -48 reads node 48, whose first long -32 leads to node 32, whose -1
		// stops the count at 2.
		while (n_free_pointer != -1) {
			n_free_pointer = readFirst(n_free_pointer * -1);
			n++;
		}
		System.out.println("n free pointer: " + n);
	}

	public void writeNode(long ptr, long arg0, long arg1) {
		try {
			BufferWriter parser = new BufferWriter(NODE_SIZE);
			parser.writeLong(arg0);
			parser.writeLong(arg1);

			storage.write(ptr, parser.buffer);
		} catch (Exception e) {
			throw new PtrTableException(e);
		}
	}

	private void writeFreeNode(long ptr, long pointer) {
		try {
			final BufferWriter parser = new BufferWriter(NODE_SIZE);
			parser.writeLong(pointer);
			parser.writeLong(-1);

			storage.write(ptr, parser.buffer);
		} catch (Exception e) {
			throw new PtrTableException(e);
		}
	}

	private void writeValue(long ptr, long value) {
		try {
			final BufferWriter writer = new BufferWriter(8);
			writer.writeLong(value);

			storage.write(ptr, writer.buffer);
		} catch (Exception e) {
			throw new PtrTableException(e);
		}
	}

	private void flushWriter() {
		throw new Error("Unresolved compilation problem: \n\twriter cannot be resolved\n");
	}

	@Override
	public void setValue(long ptr, long value) {
		writeValue(ptr, value);
	}

	@Override
	public long allocate(long value) {
		if (value == 0)
			throw new RuntimeException("ptr == 0");
		final long ptr = this.position.get();

		// The position must sit on a 16-byte boundary. That holds as long as the starting offset
		// (the file length, or 1024) is a multiple of NODE_SIZE.
		if (ptr % NODE_SIZE != 0) {
			throw new RuntimeException("(c_position % " + NODE_SIZE + " != 0)");
		}

		// The node gets the value followed by -1. position moves only after the write, and the
		// node's offset is returned.
		writeFreeNode(ptr, value);
		allocateBlock();
		return ptr;
	}

	@Override
	public long allocateWith(long arg0, long arg1) {
		if (arg0 == 0)
			throw new RuntimeException("ptr == 0");
		final long c_position = this.position.get();

		if (c_position % NODE_SIZE != 0) {
			throw new RuntimeException("(c_position % " + NODE_SIZE + " != 0)");
		}

		this.writeNode(c_position, arg0, arg1);
		this.allocateBlock();
		return c_position;
	}

	private long allocateBlock() {
		final long ptr = this.position.getAndAdd(NODE_SIZE);
		return ptr;
	}

	private long popFreeBlock(long freeEntry) {
		// The next free block is stored as -ptr
		long ptr = (nextFreePointer * -1);
		nextFreePointer = readFirst(ptr);
		flushHeader();
		writeFreeNode(ptr, freeEntry);

		return ptr;
	}

	/**
	 * Pushes a pointer onto the free list.
	 */
	private void freePointer(long ptr) {
		// A negative first long means the node already holds a free-list link, so a second free is
		// refused. Otherwise the node stores the old head and becomes the new head as -ptr.
		// Example: freeing 48 with head -1 writes -1 into node 48 and sets the head to -48.
		final long readFirst = readFirst(ptr);
		if (readFirst < 0) {
			throw new RuntimeException("attempt to delete this pointer twice");
		}
		writeFreeNode(ptr, nextFreePointer);
		nextFreePointer = ptr * -1;
		flushHeader();
	}

	public void freeAll(List<Long> list) {
		int sz = list.size();
		if (sz == 0)
			return;
		long prev = this.nextFreePointer;
		writeFreeNode(list.get(0), prev);
		for (int x = 1; x < sz; x++) {
			// The first element links to the old head and each later one to its predecessor, so
			// the list is walked from the last element back. Example: [32, 48] with head -1 gives
			// 32 → -1, 48 → -32, and head -48.
			writeFreeNode(list.get(x), list.get(x - 1) * -1);
		}
		this.nextFreePointer = list.get(sz - 1) * -1;
		flushHeader();
	}

	@Override
	public long readFirst(long ptr) {
		try {
			final byte[] b = new byte[NODE_SIZE];
			storage.read(ptr, b);
			final BufferWriter parser = BufferWriter.wrap(b);
			final long arg0 = parser.readLong();
			@SuppressWarnings("unused")
			final long arg1 = parser.readLong();
			return arg0;
		} catch (Exception e) {
			throw new PtrTableException(e);
		}
	}

	@Override
	public long[] readPair(long ptr) {
		try {
			final byte[] b = new byte[NODE_SIZE];
			storage.read(ptr, b);
			final BufferWriter parser = BufferWriter.wrap(b);
			final long arg0 = parser.readLong();
			final long arg1 = parser.readLong();
			return new long[] { arg0, arg1 };
		} catch (Exception e) {
			throw new PtrTableException(e);
		}
	}

	private void flushHeader() {
		try {
			final BufferWriter parser = BufferWriter.wrap(new byte[HEADER_SIZE]);
			// nextFreeBlock goes at offset 0 and nextFreePointer at offset 8, in a HEADER_SIZE
			// buffer written at the start of the file.
			parser.writeLong(nextFreeBlock);
			parser.writeLong(nextFreePointer);

			storage.write(0, parser.buffer);
		} catch (Exception e) {
			throw new PtrTableException(e);
		}
	}

	private void readHeader() {
		try {
			final byte[] b = new byte[HEADER_SIZE];
			storage.read(0, b);

			final BufferWriter parser = BufferWriter.wrap(b);
			this.nextFreeBlock = parser.readLong();
			this.nextFreePointer = parser.readLong();
		} catch (Exception e) {
			throw new PtrTableException(e);
		}
	}

	public void printHeader() {
		System.out.println("--------------------- print_header ------------------------");
		System.out.println("next_free_block: " + nextFreeBlock);
		System.out.println("next_free_pointer: " + nextFreePointer);
		System.out.println("--------------------- print_header ------------------------");
	}

	@Override
	public void printAll() {
		printBlocks();
		int n = 0;
		final int n_ptrs = 10000;
		long ptr = 8 * FREE_BLOCK_COUNT;
		while (n < n_ptrs) {
			final long a0 = readFirst(ptr);
			ptr += 8;
			final long a1 = readFirst(ptr);
			ptr += 8;
			System.out.println((n + FREE_BLOCK_COUNT) + " ptr: " + a0 + ", " + a1);
			n++;
		}
	}

	private void printBlocks() {
		int n = 0;
		long ptr = 0;
		while (n < FREE_BLOCK_COUNT) {
			final long a0 = readFirst(ptr);
			System.out.println(n + " ptr: " + a0);
			n++;
			ptr += 8;
		}
	}

	@Override
	public long getPosition() {
		return position.get();
	}

	@Override
	public void flush() {
		try {
			storage.sync();
		} catch (Exception e) {
			throw new PtrTableException(e);
		}
	}
}
