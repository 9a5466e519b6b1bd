/*
 * Holds one bucket's in-memory free-list state: 512 heads loaded from the table file at
 * construction, 512 used marks starting cleared, and counters FreeTableManager checks.
 */
package com.evnovo.kvs.ds.bucket;

import java.io.IOException;

public final class FreeTable {
    public int slotSizeA = 0;

    public int slotSizeB = 0;

    public int pending = 0;

    FreeTableFile file;

    long[] freeHeads;

    boolean[] usedFlags;

    public FreeTable(String file_name, String rw_mode) throws IOException {
        file = new FreeTableFile(file_name, rw_mode);

        usedFlags = new boolean[512];

        freeHeads = file.readFreeTable();
    }
}
