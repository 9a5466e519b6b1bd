/*
 * Opens one bucket data file for a datastore. It writes a header into an empty file, settles a
 * starting size, stores that size in store.bucketLevels.index under the bucket id, and parses the
 * header when the title matches. It then opens the level's free-list table and logs free-block
 * counts per size class. The constructor needs datastorePath, config, bucketLevels and its index
 * set on the store beforehand. Afterwards readAt, writeAt and readByte give positioned access, all
 * locked on the one shared file handle.
 */
package com.evnovo.kvs.ds.bucket;

import com.evnovo.kvs.block.MetaBlock;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.io.FileChannelFile;
import com.evnovo.kvs.io.RandomFile;
import com.evnovo.kvs.cursor.BlockReader;
import com.evnovo.parcer.TDataParcer;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

public final class Bucket {
    public RandomFile writer;

    private String fileName;

    public BucketHeader header;

    private long bucketId = -1L;

    private Datastore2 store;

    public FreeTableManager freeTable;

    public AtomicLong size;

    public Bucket(Datastore2 store, long level) throws IOException{
        this(store, "b_" + BucketIds.format(level), level);
    }

    public Bucket(Datastore2 store, String bucketName, long level) throws IOException {
        this.bucketId = level;

        this.store = store;

        this.fileName  = store.datastorePath + bucketName;


        // Runs before the writer opens, so an empty file already holds its header when the first
        // 512 bytes are read below.
        new BucketInitializer(fileName, store.config.get_rw_mode());

        writer = new FileChannelFile(fileName, store.config.get_rw_mode());

        // the recorded size wins only when it is above the minimum, the file length wins when larger still
        Long init_size = Long.valueOf(2048L);

        // Example: recorded 1000 with a 1500-byte file gives 2048; recorded 4096 with an 8192-byte
        // file gives 8192.
        Long curr_size = store.bucketLevels.index.get(bucketId);

        if (curr_size != null && curr_size.longValue() > 2048L) {
            init_size = curr_size;
        }

        if (writer.size() > init_size.longValue()) {
            init_size = writer.size();
        }

        store.bucketLevels.index.put(bucketId, init_size.longValue());

        size = new AtomicLong(init_size.longValue());

        System.out.println(new StringBuilder().append("bucket, name: ").append(this.fileName).toString());
        System.out.println(new StringBuilder().append("bucket, writer.length(): ").append(writer.size()).toString());

        writer.seek(0L);
        byte[] buf = new byte[512];
        writer.read(buf);

        String title = TDataParcer.create_reader(buf).read_string();
        // On any other title, header stays null.
        if ("kvstore/acme/2021".equals(title)) {


            TDataParcer reader = TDataParcer.create_reader(buf);
            reader.set_mark(48);
            reader.read_short();


            // The version is the short at byte offset 48 of the same 512-byte array.
            header = new BucketHeader(buf);
            TDataParcer headerReader = TDataParcer.create_reader(header.buf);
            header.title = headerReader.read_string();
            headerReader.set_mark(48);
            header.version = headerReader.read_short();
        }


        // Named from level, not bucketName, so the table file follows the id even when the data
        // file name is given explicitly.
        String file = new StringBuilder().append(store.datastorePath).append("l_").append(BucketIds.format(level)).toString();

        freeTable = new FreeTableManager(file, store.config.get_rw_mode());

        System.out.println("print free nodes");
        printFreeNodes();
    }

    /**
     * Follows each of the 512 lists through MetaBlock.next until a link of 0 or less, printing
     * only nonzero counts.
     */
    private void printFreeNodes() throws IOException {
        long[] ptr_position = freeTable.table.freeHeads;

        for (int i = 0; i < ptr_position.length; i++) {
            // Size class i holds 8*i-byte nodes, e.g. i = 3 means 24 bytes, matching
            // FreeTableManager's node_size / 8.
            int node_size = 8 * i;

            long position = freeTable.peekHead(node_size);

            BlockReader reader = new BlockReader(store.rvLog, this, null);

            // walk the free list for this node size
            long next = position;
            int cnt = 0;
            while(next > 0L) {
                MetaBlock root = (MetaBlock) reader.readNode(next, node_size);

                next = root.next;
                cnt++;
            }

            if (cnt > 0) {
                System.out.println(
                        new StringBuilder().append(cnt).append(" free blocks for size: ").append(node_size).toString()
                );
            }
        }
    }

    public final long getBucketId() {
        return bucketId;
    }

    public final void writeAt(long position, byte[] buf) throws IOException {
        // Seek and write move one shared position, so the lock stops another thread repositioning
        // it in between; readAt and readByte use the same lock.
        synchronized (writer) {
            writer.seek(position);

            writer.write(buf);
        }
    }

    public final byte[] readAt(long position, int size) throws IOException {
        synchronized (writer) {
            byte[] buf = new byte[size];

            writer.seek(position);

            writer.read(buf);

            return buf;
        }
    }

    public final byte readByte(long position) throws IOException {
        synchronized (writer) {
            writer.seek(position);

            return writer.readByte();
        }
    }
}
