/*
 * Holds the in-memory maps that locate change-log records: one keyed by a pair of longs, and four
 * offset tables keyed by tree key.
 */
package com.evnovo.kvs.block2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Existing record indexes */
public final class LogIndexes {
    /** Change log record locations by page offset */
    public Map<LongPairKey, LogLocation> recordIndex;

    public Map<ByteLongIntKey, Long> recordOffsets;

    public Map<ByteLongIntKey, Long> logOffsets;

    public Map<ByteLongIntKey, Long> valueOffsets;

    public Map<ByteLongIntKey, Long> metaOffsets;

    /** offset tables by operation type */
    ArrayList<Map<ByteLongIntKey, Long>> tablesByType = new ArrayList<>(10);

    public LogIndexes() {
        recordIndex = new HashMap<>();
        recordOffsets = new HashMap<>();
        logOffsets = new HashMap<>();
        valueOffsets = new HashMap<>();
        metaOffsets = new HashMap<>();

        // The list index is the operation type: types 0, 1, 4, 7 and 9 share recordOffsets, 3 uses
        // logOffsets, 5 and 6 use valueOffsets and 8 uses metaOffsets. Type 2 has no table, so a
        // lookup for it returns null.
        tablesByType.add(0, recordOffsets);
        tablesByType.add(1, recordOffsets);
        tablesByType.add(2, null);
        tablesByType.add(3, logOffsets);
        tablesByType.add(4, recordOffsets);
        tablesByType.add(5, valueOffsets);
        tablesByType.add(6, valueOffsets);
        tablesByType.add(7, recordOffsets);
        tablesByType.add(8, metaOffsets);
        tablesByType.add(9, recordOffsets);
    }
}
