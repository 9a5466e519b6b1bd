/*
 * Serializes every call on a MemoryStorage by holding the delegate's monitor, so the cursor update
 * and the buffer access of one call happen together. The lock covers one call only, so a seek
 * followed by a read or write runs as two locked steps. Closing and forcing are not supported and
 * throw.
 */
package com.evnovo.kvs.storage.memory;

import com.evnovo.kvs.storage2.ByteStorage;

import java.io.IOException;

public class SynchronizedStorage implements ByteStorage {

    /**
     * The delegate is also the lock object.
     */
    private MemoryStorage delegate;

    public SynchronizedStorage(MemoryStorage delegate) throws IOException {
        this.delegate = delegate;
    }

    public void writeByte(byte b) throws IOException {
        synchronized (delegate) {
            // MemoryStorage turns the byte into a one-element array write and advances its cursor
            // by one.
            delegate.writeByte(b);
        }
    }

    public byte readByte() throws IOException {
        byte b;
        synchronized (delegate) {
            b = delegate.readByte();
        }
        return b;
    }

    public int readInto(byte[] bytes) throws IOException {
        int i;
        synchronized (delegate) {
            // The returned count comes from MemoryStorage.read, which returns the requested
            // length.
            i = delegate.readInto(bytes);
        }
        return i;
    }

    public int read(byte[] bytes, int from, int len) throws IOException {
        int i;
        synchronized (delegate) {
            i = delegate.read(bytes, from, len);
        }
        return i;
    }

    public void write(byte[] bytes) throws IOException {
        synchronized (delegate) {
            delegate.write(bytes);
        }
    }

    public void write(byte[] bytes, int from, int len) throws IOException {
        synchronized (delegate) {
            // The buffer write and the cursor advance happen under one lock, so another thread
            // cannot see the data written without the new position.
            delegate.write(bytes, from, len);
        }
    }

    public void seek(long off) throws IOException {
        synchronized (delegate) {
            delegate.seek(off);
        }
    }

    public long getFilePointer() throws IOException {
        long p;
        synchronized (delegate) {
            p = delegate.getFilePointer();
        }
        return p;
    }

    public long length() throws IOException {
        long l;
        synchronized (delegate) {
            l = delegate.length();
        }
        return l;
    }

    public void setLength(long off) throws IOException {
        synchronized (delegate) {
            // Any cursor clamping that happens when the delegate shrinks stays inside this lock.
            delegate.setLength(off);
        }
    }

    public void close() throws IOException {
        throw new RuntimeException("in memory close");
    }

    @Override
    public void force() {
        throw new RuntimeException("in memory force");
    }
}
