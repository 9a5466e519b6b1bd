/*
 * Stores free-list heads as a flat file of 512 eight-byte longs, entry i at byte offset 8*i, 4096
 * bytes in all. readFreeTable loads every entry in order, and writeSlot overwrites one entry at a
 * byte offset the caller computes.
 */
package com.evnovo.kvs.ds.bucket;

import com.evnovo.kvs.io.FileChannelFile;
import com.evnovo.kvs.io.RandomFile;
import com.evnovo.parcer.TDataParcer;

import java.io.IOException;

public final class FreeTableFile {
    RandomFile writer;

    private String name;

    public FreeTableFile(String name, String rw_mode) throws IOException {
        this.name = name;
        this.writer = new FileChannelFile(name, rw_mode);

        if (this.writer.size() == 0L);
    }

    public final long[] readFreeTable() throws IOException {
        long[] ptr_position = new long[512];

        long position = 0L;

        for (int i = 0; i < ptr_position.length; i++, position += 8L) {
            byte[] buf = new byte[8];
            writer.seek(position);
            writer.read(buf);
            TDataParcer reader = TDataParcer.create_reader(buf);
            long curr_slot_position = reader.read_long();
            ptr_position[i] = curr_slot_position;
        }
        return ptr_position;
    }

    /**
     * position is a byte offset, not an index, so callers pass index * 8.
     */
    public final void writeSlot(long position, long slot_position) throws IOException {
        TDataParcer writer = new TDataParcer(8);
        writer.write_long(slot_position);

        this.writer.seek(position);
        this.writer.write(writer.buf);
    }
}
