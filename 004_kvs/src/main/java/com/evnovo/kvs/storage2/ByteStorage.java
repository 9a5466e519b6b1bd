/*
 * Cursor-based byte store modeled on RandomAccessFile: reads and writes act at a current position
 * set by seek and reported by getFilePointer, and setLength resizes the store.
 */
package com.evnovo.kvs.storage2;

import java.io.IOException;

public interface ByteStorage {

    int read(byte[] buff, int off, int len) throws IOException;

    void writeByte(byte status) throws IOException;

    void write(byte[] bytes) throws IOException;

    int readInto(byte[] bytes) throws IOException;

    byte readByte() throws IOException;

    void setLength(long offset) throws IOException;

    void seek(long pos) throws IOException;

    long getFilePointer() throws IOException;

    long length() throws IOException;

    void force();

    void close() throws IOException;
}
