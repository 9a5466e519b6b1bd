/*
 * Builds the log buffer for a commit of one table or one document, framed by start and end records
 * that carry the commit timestamp. For a table it adds the changes of its own index writer, then
 * the primary and secondary index changes of each ancestor up the parent chain; for a document,
 * only its own. appendChanges runs one NlogCopier2 per indexed cursor.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.ds.index.AbstractIndex;
import com.evnovo.kvs.ds.index2.IndexedTable;
import com.evnovo.kvs.ds.index2.EntityIndexer;
import com.evnovo.kvs.ds.index2.TableOperation;
import com.evnovo.kvs.records.ByteLongRecord;
import com.evnovo.kvs.records.LongRecord;
import com.evnovo.kvs.trace.PositionMap;

import java.io.IOException;

public final class CommitAssembler {
    private PageStore store;

    public CommitAssembler(PageStore store) {
        this.store = store;
    }

    public final BlockBuffer buildTreeCommit(TableOperation index, long ts) throws IOException {

        long pos = store.log.getLogPointer();
        BlockBuffer buf = new BlockBuffer(pos);
        buf.append(new ByteLongRecord(ts));

        // The casts require an EntityIndexer here and an IndexedTable for every parent; any other
        // type throws ClassCastException.
        EntityIndexer table = (EntityIndexer) index;
        appendChanges(table.indexWriter, ts, buf);

        // parent tables add both their primary and secondary index changes
        TableOperation parent = table.parent;
        while(parent != null) {
            IndexedTable parentTable = (IndexedTable) parent;
            appendChanges(parentTable.primaryIndex, ts, buf);
            appendChanges(parentTable.secondaryIndex, ts, buf);

            parent = parent.parent;
        }
        buf.append(new LongRecord(ts));

        return buf;
    }

    public final BlockBuffer buildDocCommit(AbstractIndex doc, long ts) throws IOException {
        long pos = store.log.getLogPointer();
        BlockBuffer buf = new BlockBuffer(pos);
        buf.append(new ByteLongRecord(ts));



        appendChanges(doc, ts, buf);

        buf.append(new LongRecord(ts));

        return buf;
    }

    /** append wal records of every indexed slot */
    private void appendChanges(AbstractIndex rv, long ts, BlockBuffer buf) throws IOException {
        // Cursors that fail isIndexed add nothing. Each other cursor's tree is keyed by the index
        // type, its handle and its layout index, narrowed to short just as NlogCopier2 narrows it
        // when it writes the root record.
        int len = rv.controller.cursors.length;
        for(int i = 0; i < len; i++) {
            if(!rv.isIndexed(i)) {
                continue;
            }
            PositionMap positions = rv.controller.cursors[i].tree.target;
            byte kind = rv.getType();
            long oid = rv.getHandle();
            short rootId = (short) rv.controller.cursors[i].layout.index;
            ByteLongIntKey rootKey = new ByteLongIntKey(kind, oid, rootId);
            NlogCopier2 copier = new NlogCopier2(store, rootKey, positions, ts);
            copier.copyEntries(buf);
        }
    }
}
