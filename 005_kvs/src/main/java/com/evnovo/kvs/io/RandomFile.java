/*
 * Byte-level random-access file contract with relative reads and writes, absolute reads,
 * positioning, truncation, sync and close; FileChannelFile implements it over a FileChannel.
 */
package com.evnovo.kvs.io;

import java.io.IOException;

public interface RandomFile {
    
    public abstract void writeByte(byte value) throws IOException;

    public abstract void write(byte[] buf) throws IOException;
    
    /**
     * Unlike read, this takes an absolute offset; FileChannelFile leaves the current position
     * where it was.
     */
    public abstract int readAt(byte[] buf, long offset) throws IOException;

    public abstract int read(byte[] buf) throws IOException;

    public abstract byte readByte() throws IOException;

    public abstract void truncate(long size) throws IOException;

    public abstract void seek(long pos) throws IOException;

    public abstract long position() throws IOException;
    
    public abstract long size() throws IOException;
    
    /**
     * Declares no IOException, so implementations have to handle sync failures themselves.
     */
    public abstract void sync();

    public abstract void close() throws IOException;

}
