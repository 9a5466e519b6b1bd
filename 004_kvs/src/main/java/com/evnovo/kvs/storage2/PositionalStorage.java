/*
 * Byte store addressed by explicit offsets rather than a cursor: writeAt and readAt take a
 * position, append2 writes at the current end, and truncate resizes.
 */
package com.evnovo.kvs.storage2;

import java.io.IOException;

public interface PositionalStorage {

    void writeAt(long pos, byte[] bytes) throws IOException;

    void append2(byte[] bytes) throws IOException;

    int readAt(long pos, byte[] bytes) throws IOException;

    byte readByteAt(long pos) throws IOException;

    void truncate(long offset) throws IOException;

    long size() throws IOException;

    void sync();

    void close() throws IOException;

    int read(byte[] buff, int off, int len) throws IOException;
}
