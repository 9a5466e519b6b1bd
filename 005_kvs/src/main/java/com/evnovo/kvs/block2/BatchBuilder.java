/*
 * Turns a Snapshot into one BlockBuffer holding a whole transaction, after checking that no tree
 * it touches was rewritten in the log after the snapshot. Two passes compare snapshot.lastOffset,
 * first with each referenced location and then with each changed node of every tree, and throw
 * DataStoreException at the first stale one. Only when both passes succeed does it start a buffer
 * at the current log pointer and fill it with a start record, the copied entries of every tree and
 * an end record, all stamped with lastOffset.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.ErrorMessages;
import com.evnovo.kvs.cursor.BTree;
import com.evnovo.kvs.records.ByteLongRecord;
import com.evnovo.kvs.records.LongRecord;
import com.evnovo.kvs.trace.PositionRecord;
import com.evnovo.kvs.trace.Snapshot;

import java.io.IOException;
import java.util.Map;

public final class BatchBuilder {

    public static boolean verifyOnCommit = false;

    /**
     * Code 1 means the cached entry ends after the snapshot, for example lastOffset 90 against end
     * 120. Code 2 means nothing is cached and the snapshot is older than the controller's last
     * flush timestamp. The returned buffer is not yet written; the caller writes it.
     */
    public static BlockBuffer buildBatch(PageStore store, Snapshot snapshot) throws IOException, DataStoreException {

        /** verify timestamps for changed rv-trees */
        int failedTs = 0;
        for(int i = 0; i < snapshot.refs.size(); i++) {
            LongPairKey ref = snapshot.refs.get(i);
            LogLocation cachedRoot = store.getEntry(ref.getFirst(), ref.getSecond());
            if(cachedRoot != null) {
                if(snapshot.lastOffset < cachedRoot.end) {
                    failedTs = 1;
                    break;
                }
            }
            else {
                if(snapshot.lastOffset < store.store.rvLog.controller.lastFlushTs) {
                    failedTs = 2;
                    break;
                }
            }
        }
        if(failedTs != 0)  {
            throw new DataStoreException(ErrorMessages.get_message(failedTs));
        }

        int failedRootTs = 0;
        // the first failure ends both loops
        outer:
        for(Map.Entry<ByteLongIntKey, BTree> treeInfo : snapshot.entryByKey.entrySet()) {
            BTree tree = treeInfo.getValue();
            long oid = tree.currentTimestamp();
            for(Map.Entry<Long, PositionRecord> op : tree.target.entries.entrySet()) {
                LogLocation cachedRoot = store.getEntry(oid, op.getValue().position);
                if(cachedRoot != null) {
                    if(snapshot.lastOffset < cachedRoot.end) {
                        failedRootTs = 1;
                        break outer;
                    }
                }
                else {
                    if(snapshot.lastOffset < store.store.rvLog.controller.lastFlushTs) {
                        failedRootTs = 2;
                        break outer;
                    }
                }
            }
        }
        if(failedRootTs != 0)  {
            throw new DataStoreException(ErrorMessages.get_message(failedRootTs));
        }


        long pos = store.log.getLogPointer();
        BlockBuffer buf = new BlockBuffer(pos);
        // The same value opens and closes the transaction, so the start and end records match.
        long ts = snapshot.lastOffset;
        buf.append(new ByteLongRecord(ts));

        for(Map.Entry<ByteLongIntKey, BTree> entry : snapshot.entryByKey.entrySet()) {
            ByteLongIntKey key = entry.getKey();
            BTree tree = entry.getValue();
            NlogCopier2 copier = new NlogCopier2(store, key, tree.target, ts);
            copier.copyEntries(buf);
        }
        
        buf.append(new LongRecord(ts));

        return buf;
    }
}
