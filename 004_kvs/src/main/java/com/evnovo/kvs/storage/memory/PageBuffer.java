/*
 * Stores a growable byte array as a list of fixed-size pages, 1 MiB by default, mapping each long
 * offset to a page index and an offset within that page. Reads and writes split a range into
 * chunks at page boundaries. The length field records the logical end separately from the capacity
 * the pages provide. ensurePages adds pages, and setLength adds or drops them. There is no
 * locking, so callers synchronize.
 */
package com.evnovo.kvs.storage.memory;

import java.io.IOException;
import java.util.ArrayList;

public class PageBuffer {
    /**
     * Public so that MirroredStorage can add pages loaded from a file directly.
     */
    public ArrayList<Page> pages = new ArrayList<>();

    public static final int DEFAULT_PAGE_SIZE = 1024 * 1024;
    private int pageSize = DEFAULT_PAGE_SIZE;

    private long length;

    public PageBuffer() throws IOException {
    }

    public PageBuffer(int pageSize) throws IOException {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void writeByte(long position, byte b) throws IOException {
        write(position, new byte[]{b});
    }

    public byte readByte(long l) throws IOException {
        byte[] e = new byte[1];
        read(l, e);
        return e[0];
    }

    public int read(long l, byte[] bytes) throws IOException {
        return read(l, bytes, 0, bytes.length);
    }

    public int read(long l, byte[] bytes, int offset, int len) throws IOException {
        // For example, with a length of 100, reading 10 bytes at 95 reaches 105 and throws.
        if ((l + len) > getLength()) {
            throw new IOException("EOF, length(): " + getLength() + " try to read from: " + l + ", len: " + len);
        }

        // With a page size of 1024, offset 2500 gives page 2 and in-page offset 2500 - 2048 = 452.
        int currentPage = (int) (l / pageSize);
        int currentPageOffset = (int) (l - (currentPage * pageSize));

        int dataOffset = offset;
        // The first chunk is limited to what remains of the start page; later chunks start at
        // offset 0 of the next page. Reading 1000 bytes from offset 452 copies 572 bytes, then 428
        // bytes from page 3.
        int lenLeftInPage = pageSize - currentPageOffset;
        int lenLeftToCopy = len;
        while (lenLeftToCopy > 0) {
            int dataLengthToCopy = Math.min(lenLeftToCopy, lenLeftInPage);
            System.arraycopy(pages.get(currentPage).data, currentPageOffset, bytes, dataOffset, dataLengthToCopy);
            lenLeftToCopy -= dataLengthToCopy;
            dataOffset += dataLengthToCopy;
            lenLeftInPage = pageSize;
            currentPageOffset = 0;
            currentPage++;
        }

        return len;
    }

    public void write(long l, byte[] bytes) throws IOException {
        write(l, bytes, 0, bytes.length);
    }

    public void write(long l, byte[] bytes, int offset, int len) throws IOException {
        // Pages are allocated before copying so that pages.get finds every page the range touches.
        ensurePages(l + len);

        int currentPage = (int) (l / pageSize);
        int currentPageOffset = (int) (l - (currentPage * pageSize));

        int dataOffset = offset;
        int lenLeftInPage = pageSize - currentPageOffset;
        int lenLeftToCopy = len;
        while (lenLeftToCopy > 0) {
            int dataLengthToCopy = Math.min(lenLeftToCopy, lenLeftInPage);
            System.arraycopy(bytes, dataOffset, pages.get(currentPage).data, currentPageOffset, dataLengthToCopy);
            lenLeftToCopy -= dataLengthToCopy;
            dataOffset += dataLengthToCopy;
            lenLeftInPage = pageSize;
            currentPageOffset = 0;
            currentPage++;
        }

        // The length only grows here; overwriting existing bytes leaves it as it was.
        long l1 = l + len;
        if (length < l1) {
            length = l1;
        }
    }

    private void ensurePages(long l) {
        // Ceiling division: with 1024-byte pages, 1025 bytes need 2 pages and 0 bytes need none.
        int neededPages = (int) ((l + pageSize - 1) / pageSize);
        while (neededPages > pages.size()) {
            Page page = new Page(pageSize);
            pages.add(page);
        }
    }

    public long getLength() throws IOException {
        return length;
    }

    public void setLength(long l) throws IOException {
        if (getLength() < l) {
            ensurePages(l);
        }

        // When shrinking, only whole pages past the new end are dropped. Bytes beyond the new
        // length that lie in the last kept page stay in its array.
        int neededPages = (int) ((l + pageSize - 1) / pageSize);
        while (neededPages < pages.size()) {
            pages.remove(pages.size() - 1);
        }
        length = l;
    }

    public void close() throws IOException {
        throw new RuntimeException("in memory close");
    }

    /**
     * The array constructor keeps the given array as it is, so its length should equal the
     * buffer's page size for the offset arithmetic to hold.
     */
    public static class Page {
        public byte[] data;

        public Page(int pageSize) {
            data = new byte[pageSize];
        }

        public Page(byte[] bytes) {
            data = bytes;
        }
    }
}
