/*
 * Writes one tree's changes straight to the log: a start record, the entries copied by
 * NlogCopier.copyToNewLog and an end record, all stamped with ts, then flushes.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.records.ByteLongRecord;
import com.evnovo.kvs.records.LongRecord;
import com.evnovo.kvs.trace.PositionMap;

import java.io.IOException;

public final class TransactionWriter {
    private PageStore store;
    private RedoLog log;

    public TransactionWriter(PageStore store) {
        this.store = store;
        this.log = store.log;
    }

    public final void writeEntry(ByteLongIntKey key, PositionMap positions, long ts) throws IOException {
        NlogCopier copier = new NlogCopier(store, key, positions, ts);

        ByteLongRecord startTx = new ByteLongRecord(ts);
        log.append2(startTx.data);

        copier.copyToNewLog();


        LongRecord endTx = new LongRecord(ts);
        log.append2(endTx.data);

        // The flush comes after the end record, so the transaction is only flushed once it has
        // been closed.
        log.flush();
    }
}
