/*
 * Implements RandomFile over a RandomAccessFile and its FileChannel, which share one file
 * position. write, read and readByte use and advance that position, readAt reads at an absolute
 * offset without moving it, and seek, truncate and position set or report it.
 */
package com.evnovo.kvs.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public final class FileChannelFile implements RandomFile {

    private FileChannel channel;
    private RandomAccessFile file;

    public FileChannelFile(String path, String mode) throws IOException {
        file = new RandomAccessFile(path, mode);
        channel = file.getChannel();
    }

    @Override
    public final void writeByte(byte value) throws IOException {
        byte[] bytes = new byte[1];
        bytes[0] = value;
        this.write(bytes);
    }
    
    @Override
    public final void write(byte[] buf) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(buf);
        channel.write(buffer);
    }

    @Override
    public final int readAt(byte[] buf, long offset) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(buf);
        // Returns -1 at or past end of file, and the count can be short of buf.length, so callers
        // must check it.
        int read = channel.read(buffer, offset);
        return read;
    }

    @Override
    public final int read(byte[] buf) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(buf);
        int read = channel.read(buffer);
        return read;
    }

    @Override
    public final byte readByte() throws IOException {
        byte[] r_buffer = new byte[1];
        ByteBuffer buffer = ByteBuffer.wrap(r_buffer);
        // The read count is discarded, so at end of file this returns 0 instead of signalling the
        // end.
        channel.read(buffer);
        byte value = r_buffer[0];
        return value;
    }

    @Override
    public final void truncate(long size) throws IOException {
        // Setting the position first leaves it at the new size. If size exceeds the current
        // length, truncate changes nothing and later writes start past the old end.
        channel.position(size);
        channel.truncate(size);
    }

    @Override
    public final void close() throws IOException {
        channel.close();
        file.close();
    }

    @Override
    public final void seek(long pos) throws IOException {
        channel.position(pos);
    }

    @Override
    public final long position() throws IOException {
        long pos = channel.position();
        return pos;
    }

    @Override
    public final long size() throws IOException {
        long size = channel.size();
        return size;
    }

    @Override
    public final void sync() {
        try {
            // force(false) flushes file content without requiring metadata. An IOException is
            // printed, not thrown, so callers cannot tell whether the sync succeeded.
            channel.force(false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
}
