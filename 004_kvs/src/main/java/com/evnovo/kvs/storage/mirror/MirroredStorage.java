/*
 * Keeps a file and a PageBuffer holding the same bytes. The constructor loads the whole file into
 * pages; writes go to the file first and then to memory; reads are served from memory only; size
 * comes from the file. All calls lock the PageBuffer object, the same monitor a BufferStorage over
 * that buffer uses. After each write, the file pointer is checked against the expected end offset.
 */
package com.evnovo.kvs.storage.mirror;

import com.evnovo.kvs.storage.memory.PageBuffer;
import com.evnovo.kvs.storage2.PositionalStorage;

import java.io.IOException;
import java.io.RandomAccessFile;

public class MirroredStorage implements PositionalStorage {

    private PageBuffer raf_mem;
    private RandomAccessFile raf_file;
    private Object lock;

    public MirroredStorage(PageBuffer mem, RandomAccessFile raf) throws IOException {
        this.raf_mem = mem;
        this.raf_file = raf;
        this.lock = mem;

        // load the whole file into memory pages
        long l = raf.length();
        // Loads one page-sized chunk per pass. A 2500-byte file with 1024-byte pages yields 3
        // pages, with the last holding 452 file bytes followed by zeros.
        while (l > 0L) {
            byte[] b = new byte[mem.getPageSize()];
            l -= b.length;
            raf.read(b);
            PageBuffer.Page page = new PageBuffer.Page(b);
            mem.pages.add(page);
        }

        // Resets the file pointer, which the load loop left at the end.
        raf.seek(0L);
        // The loop already made the page count match, so setLength drops no pages and only sets
        // the logical length to the file's length.
        mem.setLength(raf.length());
        if (mem.getLength() != raf.length()) {
            System.out.println("raf_mem.length(): " + mem.getLength());
            System.out.println("raf_file.length(): " + raf.length());
            throw new RuntimeException("raf_mem.length() != raf.length()");
        }
    }

    public void writeAt(long p, final byte[] bytes) throws IOException {
        synchronized (this.lock) {
            // The file pointer is shared state, so each write seeks to its own position first.
            raf_file.seek(p);
            raf_file.write(bytes);
            raf_mem.write(p, bytes);

            if (p + bytes.length != raf_file.getFilePointer()) {
                long l = p + bytes.length;
                System.out.println("l: " + l);
                System.out.println("raf.getFilePointer(): " + raf_file.getFilePointer());
                throw new RuntimeException("position != raf.getFilePointer()");
            }
        }
    }

    @Override
    public void append2(byte[] bytes) throws IOException {
        synchronized (this.lock) {
            // The append position is taken from the file's length, not from the memory buffer's
            // length.
            long p = raf_file.length();
            raf_file.seek(p);
            raf_file.write(bytes);
            raf_mem.write(p, bytes);

            if (p + bytes.length != raf_file.getFilePointer()) {
                long l = p + bytes.length;
                System.out.println("l: " + l);
                System.out.println("raf.getFilePointer(): " + raf_file.getFilePointer());
                throw new RuntimeException("position != raf.getFilePointer()");
            }
        }
    }

    public int readAt(long pos, byte[] b) throws IOException {
        synchronized (this.lock) {
            return raf_mem.read(pos, b);
        }
    }

    @Override
    public byte readByteAt(long pos) throws IOException {
        synchronized (this.lock) {
            return raf_mem.readByte(pos);
        }
    }

    public void truncate(long l) throws IOException {
        synchronized (this.lock) {
            raf_file.seek(l);
            // The pointer is moved to the cut point first, then the file and the memory buffer are
            // both cut. Their lengths are compared afterward.
            raf_file.setLength(l);
            raf_mem.setLength(l);
            if (raf_mem.getLength() != raf_file.length()) {
                throw new RuntimeException("raf_mem.length() != raf.length()");
            }
        }
    }

    @Override
    public long size() throws IOException {
        long l;
        synchronized (this.lock) {
            // Reports the file's length rather than the memory buffer's.
            l = raf_file.length();
        }
        return l;
    }

    public void sync() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public void close() throws IOException {
        // Only the file is closed; the memory pages stay reachable through the shared buffer.
        raf_file.close();
    }

    @Override
    public int read(byte[] buff, int off, int len) throws IOException {
        throw new RuntimeException("read");
    }
}
