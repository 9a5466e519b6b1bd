/*
 * Location of a page, with both fields set to -1 until assigned.
 */
package com.evnovo.kvs.ds.file;

public final class PageEntry {

    public int pageIndex = -1;

    public long offset = -1l;

    public PageEntry() {

    }

    public PageEntry(int pageIndex, long offset) {
        this.pageIndex = pageIndex;
        this.offset = offset;
    }
}
