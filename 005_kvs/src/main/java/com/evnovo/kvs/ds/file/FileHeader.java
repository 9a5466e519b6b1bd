/*
 * Reads and writes a file header made of a root page, a free page, a length and a list of page
 * entries, using TDataParcer. deserialize reads fields in the same order that serialize writes
 * them, so the two methods must stay in step. The entry count is stored as a short, read ahead of
 * the entries it counts.
 */
package com.evnovo.kvs.ds.file;

import com.evnovo.parcer.TDataParcer;

public final class FileHeader {

    public long rootPage;

    public long freePage;

    public long length;

    /**
     * Must be non-null before serialize, since its length is read there; the no-arg constructor
     * leaves it null.
     */
    public PageEntry[] entries;

    public FileHeader() {

    }

    public FileHeader(long rootPage, long freePage, long length, PageEntry[] entries) {
        this.rootPage = rootPage;
        this.freePage = freePage;
        this.length = length;
        this.entries = entries;
    }

    public void deserialize(byte[] data) {
        TDataParcer reader = TDataParcer.create_reader(data);

        rootPage = reader.read_long();
        freePage = reader.read_long();
        length = reader.read_long();

        short gap_pages_len = reader.read_short();
        // A count of 0 gives an empty array and no further reads.
        entries = new PageEntry[gap_pages_len];
        for (int i = 0; i < gap_pages_len; i++) {
            entries[i] = new PageEntry();
            entries[i].pageIndex = reader.read_int();
            entries[i].offset = reader.read_long();
        }
    }

    public byte[] serialize() {

        TDataParcer writter = new TDataParcer(100);
        writter.write_long(rootPage);
        writter.write_long(freePage);
        writter.write_long(length);
        writter.write_short((short) entries.length);
        for (int i = 0; i < entries.length; i++) {
            writter.write_int(entries[i].pageIndex);
            writter.write_long(entries[i].offset);
        }

        // The buffer is returned after trim, and its capacity starts at 100.
        writter.trim();

        return writter.buf;
    }

}
