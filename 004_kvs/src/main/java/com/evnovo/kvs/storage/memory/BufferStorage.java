/*
 * Offers offset-addressed access to a PageBuffer held only in memory. Each call holds the buffer
 * object's own monitor, so other code that locks that same PageBuffer, as MirroredStorage does,
 * shares one lock with this class.
 */
package com.evnovo.kvs.storage.memory;

import com.evnovo.kvs.storage2.PositionalStorage;

import java.io.IOException;

public class BufferStorage implements PositionalStorage {
    private PageBuffer raf_mem;
    /**
     * The lock is the buffer itself, not this wrapper.
     */
    private Object lock;

    public BufferStorage(PageBuffer buffer) throws IOException {
        this.raf_mem = buffer;
        this.lock = buffer;
    }

    @Override
    public void writeAt(long p, final byte[] bytes) throws IOException {
        synchronized (this.lock) {
            raf_mem.write(p, bytes);
        }
    }

    @Override
    public void append2(byte[] bytes) throws IOException {
        synchronized (this.lock) {
            // Appends at the buffer's logical length. For example, with a length of 50, a 10-byte
            // append writes at 50 and must leave the length at 60.
            long p = raf_mem.getLength();
            raf_mem.write(p, bytes);
            if (p + bytes.length != raf_mem.getLength()) {
                long l = p + bytes.length;
                System.out.println("l: " + l);
                throw new RuntimeException("position != raf_file.position()");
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
            // setLength can grow the buffer as well as shrink it.
            raf_mem.setLength(l);
        }
    }

    @Override
    public long size() throws IOException {
        long l;
        synchronized (this.lock) {
            l = raf_mem.getLength();
        }
        return l;
    }

    public void sync() {
        throw new RuntimeException("not implemented");
    }

    /**
     * Nothing is released, because the pages belong to the shared buffer.
     */
    @Override
    public void close() throws IOException {
    }

    @Override
    public int read(byte[] buff, int off, int len) throws IOException {
        throw new RuntimeException("read");
    }
}
