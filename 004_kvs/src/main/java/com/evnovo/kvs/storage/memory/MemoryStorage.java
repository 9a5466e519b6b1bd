/*
 * Gives a cursor over a PageBuffer: the position field plays the file pointer, and each read or
 * write acts on the buffer at that position and then advances it by the length. The class has no
 * locking of its own; SynchronizedStorage adds it.
 */
package com.evnovo.kvs.storage.memory;

import com.evnovo.kvs.storage2.ByteStorage;

import java.io.IOException;

public class MemoryStorage implements ByteStorage {
    private long position;

    public PageBuffer buffer = new PageBuffer();

    public MemoryStorage() throws IOException {

    }

    public void writeByte(byte b) throws IOException {
        write(new byte[]{b});
    }

    public byte readByte() throws IOException {
        byte[] e = new byte[1];
        readInto(e);
        return e[0];
    }

    public int readInto(byte[] bytes) throws IOException {
        return read(bytes, 0, bytes.length);
    }

    public int read(byte[] bytes, int from, int len) throws IOException {
        // If the range passes the end, PageBuffer throws before the next line runs, so the
        // position is left unchanged.
        buffer.read(position, bytes, from, len);
        position += len;
        return len;
    }

    public void write(byte[] bytes) throws IOException {
        write(bytes, 0, bytes.length);
    }

    public void write(byte[] bytes, int from, int len) throws IOException {
        buffer.write(position, bytes, from, len);
        position += len;
    }

    public void seek(long off) throws IOException {
        // Any offset is accepted; a later write beyond the length grows the buffer.
        position = off;
    }

    public long getFilePointer() throws IOException {
        return position;
    }

    public long length() throws IOException {
        return buffer.getLength();
    }

    public void setLength(long off) throws IOException {
        buffer.setLength(off);

        // Pulls the cursor back to the new end when shrinking, as RandomAccessFile does.
        if (off < position) {
            position = off;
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
