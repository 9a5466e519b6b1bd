/*
 * Keeps one chain head per block size class, in 8-byte steps up to 4096 bytes, giving 512 classes.
 * Heads are read from NodeStore at construction, and class idx is persisted at byte idx * 8.
 * allocate pops a head by reading the block through a Lookup, taking its nextFree, and writing
 * that as the new head on disk and in memory; setHead replaces a head and clears the class's fresh
 * flag. markUsed sets fresh, which makes allocate return -1 for that class until setHead runs
 * again. It has no locking of its own; SyncFreeList adds it.
 */
package com.evnovo.kvs.ds.bucket;

import com.evnovo.kvs.block.IndexBlock;
import com.evnovo.kvs.cursor.Lookup;

public class FreeList {

	long[] heads;
	/**
	 * True means the class is skipped by allocate, so new blocks are not taken from its chain.
	 */
	boolean[] fresh;

	private NodeStore store;

	/**
	 * Guard values for allocate: a request whose size equals sizeA or sizeB raises pending, and
	 * any positive pending makes allocate throw. With both at 0, a request of size 0 throws.
	 */
	public int sizeA = 0;
	public int sizeB = 0;
	public int pending = 0;

	public static final int STEP = 8;
	public static final int BLOCK_SIZE = 4096;

	public FreeList(NodeStore store)  {
		this.store = store;
		int s_size = BLOCK_SIZE / STEP;
		this.fresh = new boolean[s_size];
		this.heads = store.readHeads(FreeList.STEP, s_size);
	}

	/**
	 * Find a free block of the given size
	 * @param device - lookup used to read the free block
	 * @param node_size - size of a node
	 * @return - offset of the free block, or -1 if none
	 */
	public long allocate(Lookup device, int node_size) {
		// node_size must be a multiple of 8 below 4096, or the index falls outside heads.
		if((node_size % STEP) != 0) {
			throw new RuntimeException("(node_size % step != 0) node_size: " + node_size);
		}

		// For node_size 24, idx is 3 and the head is stored at byte 24 of the free-list file.
		int idx = node_size / STEP;
		int offset = idx * STEP;

		if(!fresh[idx]) {
			if(pending > 0) {
				System.out.println("node_size: " + node_size);
				throw new RuntimeException("(cnt > 0)");
			}
			if(this.sizeA == node_size) {
				pending++;
			}
			if(this.sizeB == node_size) {
				pending++;
			}
			if(pending > 0) {
				System.out.println("node_size: " + node_size);
				throw new RuntimeException("(cnt > 0)");
			}
			long head = heads[idx];


			// A head of zero or below means the chain is empty.
			if(head > 0) {
				if(this.sizeA == node_size) {
					pending++;
				}
				if(this.sizeB == node_size) {
					pending++;
				}
				if(pending > 0) {
					throw new RuntimeException("(cnt > 0)");
				}

				IndexBlock temp = (IndexBlock)device.getBlock(head, node_size);
				long next = temp.nextFree;

				// The new head is written to the file before the in-memory copy is updated, so a
				// failed write leaves the array unchanged.
				store.writeLong(offset, next);

				heads[idx] = next;

				if(this.sizeA == node_size) {
					pending++;
				}
				if(this.sizeB == node_size) {
					pending++;
				}
				if(pending > 0) {
					System.out.println("node_size: " + node_size);
					throw new RuntimeException("(cnt > 0)");
				}

				return head;
			}
		}


		return -1;
	}


	/**
	 * Same result as peekHead: the stored head, or -1 when it is zero or below.
	 */
	public long head(int node_size) {
		if((node_size % STEP) != 0) {
			throw new RuntimeException("(node_size % step != 0)");
		}

		int idx = node_size / STEP;
		if(heads[idx] > 0) {
			return heads[idx];
		}


		return -1;
	}

	public void markUsed(int node_size) {
		if((node_size % STEP) != 0) {
			throw new RuntimeException("(node_size % step != 0)");
		}

		int idx = node_size / STEP;
		int offset = idx * STEP;

		this.fresh[idx] = true;
	}


	public long peekHead(int node_size) {
		if((node_size % STEP) != 0) {
			throw new RuntimeException("(node_size % step != 0)");
		}

		int idx = node_size / STEP;
		int offset = idx * STEP;
		if(heads[idx] > 0) {
			long head = heads[idx];
			return head;
		}


		return -1;
	}

	/**
	 * For node_size 16 and offset 4096, 4096 is written at byte 16 and the class becomes eligible
	 * for allocate again.
	 */
	public void setHead(int node_size, long offset) {
		if((node_size % STEP) != 0) {
			throw new RuntimeException("(node_size % step != 0)");
		}
		int idx = node_size / STEP;
		long b_offset = idx * STEP;
		store.writeLong(b_offset, offset);
		this.heads[idx] = offset;
		this.fresh[idx] = false;
	}

	public void flush() {
		store.flush();
	}
}
