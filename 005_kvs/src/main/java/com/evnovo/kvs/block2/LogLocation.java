package com.evnovo.kvs.block2;

/** Where a node record's block lies in the redo log. */
public final class LogLocation {
    /** log position of the block (just after its 39-byte record header) */
    public final long start;
    /** NodeInfo flags of the record (block size, type, info id) */
    public final int size;
    /** NodeInfo.ptr of the record: the commit timestamp it was written under */
    public final long end;

    public LogLocation(long start, int size, long end) {
        this.start = start;
        this.size = size;
        this.end = end;
    }
}
