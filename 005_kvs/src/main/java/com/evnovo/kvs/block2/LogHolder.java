package com.evnovo.kvs.block2;

import com.evnovo.kvs.records.ByteLongRecord;
import com.evnovo.kvs.records.FullRecord;
import com.evnovo.kvs.records.LongRecord;
import com.evnovo.kvs.records.NodeInfo;
import com.evnovo.parcer.TDataParcer;

import java.io.IOException;

/** Holder of RV log reference */
public final class LogHolder {
    RedoLog log;

    public LogHolder(RedoLog log) {
        this.log = log;
    }

    /** reads the next n bytes of the log at readPos and moves readPos past them */
    private byte[] next(int n) throws IOException {
        // readPos is advanced here by n, after log.read.
        byte[] buf = new byte[n];
        log.read(buf);
        log.readPos += n;
        return buf;
    }

    /** tree root record (76), as FullRecord writes it: 28 bytes */
    public final FullRecord readFullRecord() throws IOException {
        // 2 + 8 + 8 + 2 + 8 = 28.
        return new FullRecord(next(2 + Long.BYTES + Long.BYTES + Short.BYTES + Long.BYTES));
    }

    /** transaction start record (80), as ByteLongRecord writes it: 26 bytes */
    public final ByteLongRecord readByteLongRecord() throws IOException {
        return new ByteLongRecord(next(26));
    }

    /** transaction end record (81), as LongRecord writes it: 9 bytes */
    public final LongRecord readLongRecord() throws IOException {
        return new LongRecord(next(1 + Long.BYTES));
    }

    /** 39-byte header of a data record (75); readPos is left at its block */
    public final NodeInfo readUndefinedRecord() throws IOException {
        // 1 + 8 + 8 + 8 + 2 + 8 + 4 = 39. This matches the 39 that NlogCopier2 adds to get the
        // block offset.
        TDataParcer p = TDataParcer.create_reader(next(1 + Long.BYTES + Long.BYTES + Long.BYTES + Short.BYTES + Long.BYTES + 4));
        // The leading record-type byte is skipped.
        p.read_byte();
        NodeInfo ni = new NodeInfo();
        ni.ptr = p.read_long();
        ni.prev = p.read_long();
        ni.next = p.read_long();
        ni.size = p.read_short();
        ni.length = p.read_long();
        ni.flags = p.read_int();
        return ni;
    }
}
