/*
 * Manages the change log. The constructor creates its SyncStore, replays it through LogRecovery
 * and sets the datastore's bucket-level index to the last position recovery saw. Each commit
 * method draws or receives a timestamp, writes under the syncStore.pages lock, flushes the writer
 * when NlogCopier is enabled and then records lastCommitTs. Once the log outgrows the configured
 * size, a commit starts a background FlushThread. resetLog flushes the roots and clears the busy
 * flag, which lets a later oversized commit start another thread.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.FlushThread;
import com.evnovo.kvs.ds.index.AbstractIndex;
import com.evnovo.kvs.ds.index2.TableOperation;
import com.evnovo.kvs.kv.IdxConfig;
import com.evnovo.kvs.kv.KeyValue;
import com.evnovo.kvs.kv.cursor.IndexManager;
import com.evnovo.kvs.trace.PositionMap;
import com.evnovo.kvs.trace.Snapshot;

import java.io.IOException;

public final class LogController {

    public static boolean enabled = true;

    private Datastore2 datastore;

    public SyncStore syncStore;

    /**
     * Both timestamps stay at -1 until the first commit or reset sets them from the datastore
     * counter.
     */
    public long lastCommitTs = -1;

    public long lastFlushTs = -1;

    public LogController(Datastore2 datastore) throws DataStoreException {
        try {
            this.datastore = datastore;

            syncStore = new SyncStore(datastore, "rvloga");
            LogRecovery recovery = new LogRecovery(syncStore.pages);
            recovery.recover();

            datastore.bucketLevels.index = recovery.lastSeen;
        }
        catch(IOException e) {
            throw new DataStoreException(e.getMessage(), e.getCause());
        }
    }

    public final void checkLog() throws DataStoreException {
        // parse offsets and possibly update page cache
        RootFlusher flusher = new RootFlusher(datastore, syncStore);
        flusher.flushRoots();

        System.out.println("ds_controller.rv_log_check.rv_cache.cache.size(): " +
                            syncStore.pages.index.recordIndex.size());
    }

    public final void resetLog() throws DataStoreException {
        try {
            // Read from the counter before the roots are flushed.
            lastFlushTs = datastore.counter.current();

            // flush everything
            RootFlusher flusher = new RootFlusher(datastore, syncStore);
            flusher.flushRoots();

            // Clearing busy is what lets shouldAutoflush start another FlushThread; until then
            // getAndSet keeps returning true.
            syncStore.busy.set(false);

            System.out.println("ds_controller.rv_log_check.rv_cache.cache.size(): " +
                                syncStore.pages.index.recordIndex.size());
        }
        catch(IOException e) {
            throw new DataStoreException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Draws no new timestamp and does not check lastId: the batch carries snapshot.lastOffset.
     * BatchBuilder may throw DataStoreException before anything is written.
     */
    public final void commitBatch(Snapshot snapshot) throws DataStoreException {
        try {
            synchronized(syncStore.pages) {

                new BatchBuilder();
                BlockBuffer buf = BatchBuilder.buildBatch(syncStore.pages, snapshot);
                syncStore.pages.writeBatch(buf);
                if(NlogCopier.enabled) {
                    syncStore.pages.writer.flush();
                }
            }

            lastCommitTs = datastore.counter.current();
        }
        catch(IOException e) {
            throw new DataStoreException(e.getMessage(), e.getCause());
        }
    }

    public final void commitTree(TableOperation index) throws IOException {
        synchronized(syncStore.pages) {
            long ts = 0;
            // A commit that reads the same counter value as the previous one is refused. The check
            // and the update of lastId happen under one lock, so commits on this path see each
            // other's value.
            ts = syncStore.store.counter.current();

            if(ts == syncStore.lastId) {
                throw new RuntimeException("(commit_ts == prev_ts)");
            }
            syncStore.lastId = ts;

            BlockBuffer buf = syncStore.records.buildTreeCommit(index, ts);
            syncStore.pages.writeBatch(buf);
            if(NlogCopier.enabled) {
                syncStore.pages.writer.flush();
            }
        }

        // Set outside the lock from a fresh counter read, so it may differ from ts.
        lastCommitTs = datastore.counter.current();

        if(shouldAutoflush()) {
            FlushThread flushThread = new FlushThread(datastore);
            flushThread.start();
        }
    }

    public final void commitDocument(AbstractIndex doc) throws DataStoreException {
        try {
            synchronized(syncStore.pages) {
                long ts = syncStore.store.counter.current();
                if (ts == syncStore.lastId) {
                    throw new RuntimeException("(commit_ts == prev_ts)");
                }
                syncStore.lastId = ts;

                BlockBuffer buf = syncStore.records.buildDocCommit(doc, ts);
                syncStore.pages.writeBatch(buf);
                if (NlogCopier.enabled) {
                    syncStore.pages.writer.flush();
                }
            }

            lastCommitTs = datastore.counter.current();

            if(!shouldAutoflush()) {
                return;
            }

            FlushThread flushThread = new FlushThread(datastore);
            flushThread.start();
        }
        catch(IOException e) {
            throw new DataStoreException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Writes through TransactionWriter instead of building a BlockBuffer, and TransactionWriter
     * flushes the log itself.
     */
    public final void commitEntry(ByteLongIntKey rootKey, PositionMap positions) throws DataStoreException {
        try {
            synchronized(syncStore.pages) {
                long ts = syncStore.store.counter.current();

                if (ts == syncStore.lastId) {
                    throw new RuntimeException("(commit_ts == prev_ts)");
                }
                syncStore.lastId = ts;

                syncStore.nodes.writeEntry(rootKey, positions, ts);
                if (NlogCopier.enabled) {
                    syncStore.pages.writer.flush();
                }
            }

            lastCommitTs = datastore.counter.current();

            if(!shouldAutoflush()) {
                return;
            }

            FlushThread flushThread = new FlushThread(datastore);
            flushThread.start();
        }
        catch(IOException e) {
            throw new DataStoreException(e.getMessage(), e.getCause());
        }
    }

    private boolean shouldAutoflush() {
        if(!datastore.config.get_autoflush()) {
            return false;
        }

        // The limit is in mebibytes: with log_size 64, a flush starts once the log pointer passes
        // 67,108,864 bytes. Because of the short-circuit, getAndSet runs only when the size test
        // passes, and only the caller that flips busy from false gets true, so a single thread
        // starts until resetLog clears the flag.
        if(syncStore.pages.log.getLogPointer() > (datastore.config.get_log_size() * 1024 * 1024L) &&
           !syncStore.busy.getAndSet(true)) {
            return true;
        }

        return false;
    }

    public static boolean checkIndex(IndexManager controller, IdxConfig mapEntry) throws DataStoreException {
        return controller.createIndex(mapEntry);
    }

    public static KeyValue getKeyValue(IndexManager controller, String name) throws DataStoreException {
        return controller.getIndex(name);
    }

}
