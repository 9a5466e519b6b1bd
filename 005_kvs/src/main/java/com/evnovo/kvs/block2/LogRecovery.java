/*
 * Rebuilds a PageStore's in-memory indexes by replaying its redo log. scanLog reads one type byte
 * at a time and hands each record to a LogHolder reader. Type 76 records go into the per-type
 * tables through putEntry. Type 75 records put a LogLocation into recordIndex and update lastSeen.
 * If the scan meets an unknown type byte, recover truncates the log at the position scanLog
 * returns, clears all five index maps and scans again. It then advances every lastSeen value by
 * the size of its decoded block.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.records.ByteLongRecord;
import com.evnovo.kvs.records.FullRecord;
import com.evnovo.kvs.records.LongRecord;
import com.evnovo.kvs.records.NodeInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class LogRecovery {
    private PageStore pageStore;
    private LogHolder holder;

    /**
     * Filled by scanLog, mapping each record's next value to the largest length seen with it;
     * recover then turns each value into that length plus the decoded block size.
     */
    public HashMap<Long, Long> lastSeen;


    public LogRecovery(PageStore pageStore) {
        this.pageStore = pageStore;
        this.holder = new LogHolder(pageStore.log);
    }

    public final void recover() throws IOException {
        long invalidPos = this.scanLog();
        // Zero means the scan reached the log pointer without an unknown type byte. Otherwise the
        // tail is cut off, so the maps filled by the first pass are cleared and rebuilt from what
        // remains.
        if (invalidPos != 0) {
            System.out.println("Fix broken log");
            holder.log.setLogPointer(invalidPos);
            //reload indexes from new tank log
            pageStore.index.recordIndex.clear();
            pageStore.index.valueOffsets.clear();
            pageStore.index.logOffsets.clear();
            pageStore.index.recordOffsets.clear();
            pageStore.index.metaOffsets.clear();

            this.scanLog();
        }

        for (Map.Entry<Long, Long> entry : lastSeen.entrySet()) {
            Long docId = entry.getKey();
            Long ctx = entry.getValue();
            LongPairKey k = new LongPairKey(docId, ctx);
            LogLocation loc = pageStore.index.recordIndex.get(k);
            // Example: lastSeen 5→10 with a block that decodes to 64 bytes leaves 5→74.
            byte[] buf = pageStore.readBlock(loc.size, loc.start);

            entry.setValue(ctx + buf.length);
        }
    }

    /**
     * Replays the log from the header on; returns the position after the last
     * complete record group if an unknown record type is met, otherwise 0.
     */
    private long scanLog() throws IOException {
        this.lastSeen = new HashMap<>();
        // Records start right after the 128-byte header, and lastVersion starts there too, so an
        // unknown type byte before any type 81 record truncates the log back to the bare header.
        this.holder.log.readPos = 128;
        long lastVersion = 128;

        while (this.holder.log.getLogPointer() > this.holder.log.readPos) {

            final byte logType = this.holder.log.readByte();

            if (logType == 76) {
                FullRecord fullRecord = this.holder.readFullRecord();

                final ByteLongIntKey key = new ByteLongIntKey(fullRecord.kind, fullRecord.end, fullRecord.version);
                pageStore.putEntry(key, fullRecord.checksum);

            } else if (logType == 80) {

                ByteLongRecord bl = this.holder.readByteLongRecord();

            } else if (logType == 81) {

                LongRecord l = this.holder.readLongRecord();

                lastVersion = this.holder.log.readPos;
            } else if (logType == 75) {

                NodeInfo rec = this.holder.readUndefinedRecord();

                long pos = this.holder.log.readPos;
                int blockSize = NodeInfo.sizeOf(rec.flags);

                // pos is where the block payload starts; skipping its size leaves readPos on the
                // next type byte.
                this.holder.log.readPos += blockSize;
                final LongPairKey key = new LongPairKey(rec.next, rec.length);
                final LogLocation loc = new LogLocation(pos, rec.flags, rec.ptr);
                pageStore.index.recordIndex.put(key, loc);

                // Keeps the largest length per next value: (5,10) followed by (5,4) leaves 10.
                Long ctx = lastSeen.get(rec.next);
                if (ctx == null) {
                    lastSeen.put(rec.next, rec.length);
                } else if (ctx < rec.length) {
                    lastSeen.put(rec.next, rec.length);
                }
            } else {
                return lastVersion;
            }


        }

        return 0;
    }
}
