/*
 * Wraps a RandomAccessFile as a cursor-based byte store, holding the file object's monitor for
 * each operation so calls from several threads do not interleave inside one read, write or seek.
 * Reads use readFully, so a short file raises EOFException instead of returning fewer bytes. The
 * lock covers a single call only, so a seek followed by a read is two separate locked steps.
 */
package com.evnovo.kvs.storage.file;

import com.evnovo.kvs.storage2.ByteStorage;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileStorage implements ByteStorage {

    private RandomAccessFile file;

    public FileStorage(String name, String mode) throws IOException {
        file = new RandomAccessFile(name, mode);
    }

    public void writeByte(byte status) throws IOException {
        synchronized (file) {
            file.write(status);
        }
    }

    public void write(byte[] bytes) throws IOException {
        synchronized (file) {
            // getFilePointer takes the same monitor again; Java monitors are reentrant, so the
            // nested lock does not block.
            long p = getFilePointer();
            file.write(bytes);
            long p1 = getFilePointer();
            // The pointer must have moved by exactly the array length. For example, a start of 100
            // and 16 bytes must end at 116.
            if ((p1 - p) != bytes.length) {
                throw new RuntimeException("p1 - p != b.length");
            }
        }
    }

    public int readInto(byte[] bytes) throws IOException {
        int l;
        synchronized (file) {
            // Blocks until the whole array is filled, or throws EOFException if the file ends
            // first.
            file.readFully(bytes);
            l = -1;
        }
        return l;
    }

    public int read(byte[] bytes, int from, int len) throws IOException {
        int l;
        synchronized (file) {
            file.readFully(bytes, from, len);
            l = 0;
        }
        return l;
    }

    public byte readByte() throws IOException {
        byte value;
        synchronized (file) {
            value = file.readByte();
        }
        return value;
    }

    public void setLength(long len) throws IOException {
        synchronized (file) {
            // Moving the pointer to the new length first means it sits at the new end after the
            // call, whether the file grew or shrank.
            seek(len);
            file.setLength(len);
        }
    }

    public void close() throws IOException {
        synchronized (file) {
            file.close();
        }
    }

    public void seek(long off) throws IOException {
        synchronized (file) {
            file.seek(off);
        }
    }

    public long getFilePointer() throws IOException {
        long offset;
        synchronized (file) {
            offset = file.getFilePointer();
        }
        return offset;
    }

    public long length() throws IOException {
        long l;
        synchronized (file) {
            l = file.length();
        }
        return l;
    }

    @Override
    public void force() {
        throw new RuntimeException("force");
    }

}
