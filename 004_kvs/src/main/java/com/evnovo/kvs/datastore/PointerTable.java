/*
 * Wraps an AbstractPtrTable and locks on that store object for writeValue, allocate, allocatePair,
 * readValue and dump, so these calls never overlap through wrappers that share the store. The
 * wrapper names do not match the store calls: getPointer calls allocate, nextPointer calls
 * allocatePair and allocatePointer calls readValue. Read the store call, not the wrapper name, to
 * see what happens.
 */
package com.evnovo.kvs.datastore;

import com.evnovo.kvs.ds.ptrtable.AbstractPtrTable;
import com.evnovo.kvs.storage.DataFile;

import java.util.List;

public class PointerTable {
	/**
	 * There are twenty-four offsets from 64 to 248 in steps of 8, so OFFSET_n equals 56 + 8n; for
	 * example, OFFSET_3 = 80.
	 */
	public static final long OFFSET_1 = 64;
	public static final long OFFSET_2 = 72;
	public static final long OFFSET_3 = 80;
	public static final long OFFSET_4 = 88;
	public static final long OFFSET_5 = 96;
	public static final long OFFSET_6 = 104;
	public static final long OFFSET_7 = 112;
	public static final long OFFSET_8 = 120;
	public static final long OFFSET_9 = 128;
	public static final long OFFSET_10 = 136;
	public static final long OFFSET_11 = 144;
	public static final long OFFSET_12 = 152;
	private static final long OFFSET_13 = 160;
	private static final long OFFSET_14 = 168;
	private static final long OFFSET_15 = 176;
	private static final long OFFSET_16 = 184;
	private static final long OFFSET_17 = 192;
	private static final long OFFSET_18 = 200;
	private static final long OFFSET_19 = 208;
	private static final long OFFSET_20 = 216;
	private static final long OFFSET_21 = 224;
	private static final long OFFSET_22 = 232;
	private static final long OFFSET_23 = 240;
	private static final long OFFSET_24 = 248;

	public AbstractPtrTable store;
	public static final int KIND_ONE = 1;
	public static final int KIND_TWO = 2;

	public PointerTable(AbstractPtrTable pt) {
		store = pt;
	}

	public String getPath() {
		return store.getStorageName();
	}

	public DataFile getStorage() {
		return store.getStorage();
	}

	public void putPointer(long offset, long nid) {
		synchronized (store) {
			store.writeValue(offset, nid);
		}
	}

	public long getPointer(long offset) {
		synchronized (store) {
			return store.allocate(offset);
		}
	}

	public long nextPointer(long offset, long nid) {
		synchronized (store) {
			return store.allocatePair(offset, nid);
		}
	}

	public long allocatePointer(long nid) {
		synchronized (store) {
			return store.readValue(nid);
		}
	}

	public void close() {
		store.flush();
	}

	/**
	 * dump holds the store lock, so it cannot run during a putPointer or lookup made through a
	 * wrapper on the same store.
	 */
	public void syncPointers() {
		synchronized (store) {
			store.dump();
		}
	}

	@SuppressWarnings("unused")
	private void deletePointers(final List<Long> ids) {
		if (true)
			throw new Error("Unresolved compilation problem: \n"
					+ "\tThe method delete_pointers(List<Long>) is undefined for the type PTable\n"
					);

	}

	@SuppressWarnings("unused")
	private void checkFreePointer() {
		if (true)
			throw new Error("Unresolved compilation problem: \n"
					+ "\tThe method check_free_pointer() is undefined for the type PTable\n"
					);

	}

}
