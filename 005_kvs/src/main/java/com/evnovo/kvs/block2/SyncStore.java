/*
 * Builds a PageStore, its writer helpers and a StoreHandle from one datastore and log name. Each
 * read runs under a lock on the PageStore, the same monitor RootFlusher holds while truncating the
 * log.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.datastore.Datastore2;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SyncStore {


	private StoreHandle handle;

	TransactionWriter nodes;
	CommitAssembler records;

	public PageStore pages;
	public Datastore2 store;
	public AtomicBoolean busy = new AtomicBoolean(false);

	public SyncStore(Datastore2 store, String name) throws IOException {
		this.store = store;
		this.pages = new PageStore(store, name);
		this.handle = new StoreHandle(pages);
		this.nodes = new TransactionWriter(pages);
		this.records = new CommitAssembler(pages);
	}

	public final byte[] readBytes(long start, int size) throws IOException {

		synchronized (pages) {
			return pages.readRaw(start, size);
		}

	}

	public final Long getPointer(ByteLongIntKey key) {
		synchronized (pages) {
			// The key's first byte picks the table, and the result is null when the key is absent
			// from it.
			return pages.index.tablesByType.get(key.getFirst()).get(key);
		}
	}
	public final byte[] readPage(long position, long ctx, long doc) throws IOException {
		synchronized (pages) {
			return pages.readPage(position, ctx, doc);
		}
	}

	long lastId = -1;
	static long counter = 0;



}
