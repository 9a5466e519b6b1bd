/*
 * Manages a bucket's free lists, one per 8-byte size class, keeping heads in FreeTable and
 * persisting each head change to the table file before updating memory. All five methods lock
 * table, so they never interleave. A node size maps to index node_size / 8 and file offset index *
 * 8. For example, 64 bytes maps to index 8 at offset 64. Sizes not a multiple of 8 throw, and the
 * index must fall in 0 to 511.
 */
package com.evnovo.kvs.ds.bucket;

import com.evnovo.kvs.block.MetaBlock;
import com.evnovo.kvs.cursor.BlockReader;

import java.io.IOException;

public final class FreeTableManager {
    public FreeTable table;

    public FreeTableManager(String file_name, String rw_mode) throws IOException {
        table = new FreeTable(file_name, rw_mode);
    }

    // takes the head of the free list for node_size, or -1 when none is available
    public final long allocate(BlockReader reader, int node_size) throws IOException {
        synchronized (table) {
            long ret = -1L;
            FreeTable freeTable = table;

            int step = 8;

            if (node_size % step != 0) {
                throw new RuntimeException(
                        new StringBuilder().append("(node_size % step != 0) node_size: ").append(node_size).toString()
                );
            }

            int index = node_size / step;

            long position_offset = index * 8L;
            // A size marked by markUsed is skipped and yields -1 until setHead clears the mark.
            if (!freeTable.usedFlags[index]) {
                // This class only increments pending and never resets it, so once any check trips,
                // every later call on an unmarked size throws here.
                if (freeTable.pending > 0) {
                    System.out.println(new StringBuilder().append("node_size: ").append(node_size).toString());
                    throw new RuntimeException("(cnt > 0)");
                }
                // Throws when node_size equals slotSizeA or slotSizeB; both default to 0, so
                // allocating size 0 raises pending to 2 and throws.
                if (freeTable.slotSizeA == node_size) {
                    freeTable.pending += 1;
                }
                if (freeTable.slotSizeB == node_size) {
                    freeTable.pending += 1;
                }
                if (freeTable.pending > 0) {
                    System.out.println(new StringBuilder().append("node_size: ").append(node_size).toString());
                    throw new RuntimeException("(cnt > 0)");
                }

                // A head of 0 or less means an empty list, so ret stays -1.
                if (freeTable.freeHeads[index] > 0L) {
                    long position = freeTable.freeHeads[index];

                    if (freeTable.slotSizeA == node_size) {
                        freeTable.pending += 1;
                    }
                    if (freeTable.slotSizeB == node_size) {
                        freeTable.pending += 1;
                    }
                    if (freeTable.pending > 0) {
                        throw new RuntimeException("(cnt > 0)");
                    }
                    // The free node's next field links to the following free block and becomes the
                    // new head.
                    MetaBlock root = (MetaBlock) reader.readNode(position, node_size);

                    // The file is written before memory, so if writeSlot throws the in-memory head
                    // still points at the untaken block.
                    freeTable.file.writeSlot(position_offset, root.next);

                    freeTable.freeHeads[index] = root.next;

                    if (freeTable.slotSizeA == node_size) {
                        freeTable.pending += 1;
                    }
                    if (freeTable.slotSizeB == node_size) {
                        freeTable.pending += 1;
                    }
                    if (freeTable.pending > 0) {
                        System.out.println(new StringBuilder().append("node_size: ").append(node_size).toString());
                        throw new RuntimeException("(cnt > 0)");
                    }

                    ret = position;
                }
            }

            return ret;
        }
    }

    /**
     * Returns the head without removing it, or -1 for an empty list; headOf gives the same result.
     */
    public final long peekHead(int node_size) {
        synchronized (table) {
            long ret = -1L;
            FreeTable freeTable = table;

            int step = 8;

            if (node_size % step != 0) {
                throw new RuntimeException("(node_size % step != 0)");
            }

            int index = node_size / step;
            if (freeTable.freeHeads[index] > 0L) {
                return freeTable.freeHeads[index];
            }

            return ret;
        }
    }

    /**
     * Marks live only in memory and start cleared on each open; setHead is the only method that
     * clears one.
     */
    public final void markUsed(int node_size) {
        synchronized (table) {
            FreeTable freeTable = table;

            int step = 8;

            if (node_size % step != 0) {
                throw new RuntimeException("(node_size % step != 0)");
            }

            int index = node_size / step;

            freeTable.usedFlags[index] = true;
        }
    }

    public final long headOf(int node_size) {
        synchronized (table) {
            long ret = -1L;
            FreeTable freeTable = table;

            int step = 8;

            if (node_size % step != 0) {
                throw new RuntimeException("(node_size % step != 0)");
            }

            int index = node_size / step;

            if (freeTable.freeHeads[index] > 0L) {
                ret = freeTable.freeHeads[index];
            }

            return ret;
        }
    }

    /**
     * Persists the new head first, then updates memory and clears the used mark, so a failed write
     * leaves memory unchanged.
     */
    public final void setHead(int node_size, long slot_position) throws IOException {
        synchronized (table) {
            FreeTable freeTable = table;

            int step = 8;

            if (node_size % step != 0) {
                throw new RuntimeException("(node_size % step != 0)");
            }

            int index = node_size / step;

            long position_offset = index * 8;

            freeTable.file.writeSlot(position_offset, slot_position);
            freeTable.freeHeads[index] = slot_position;
            freeTable.usedFlags[index] = false;
        }
    }
}
