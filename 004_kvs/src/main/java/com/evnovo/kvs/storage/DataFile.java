/*
 * Gives one named file a uniform offset-based read, write and truncate API over three storage
 * modes, chosen once in the constructor. Buffered mode keeps data in a synchronized in-memory
 * store. Random mode uses a page buffer mirrored to a RandomAccessFile, and plain mode uses
 * FileStorage. Every method dispatches on the mode, and a mode outside the three constants throws
 * "err mode". Each write is also appended to the replication log when one is set.
 */
package com.evnovo.kvs.storage;

import com.evnovo.kvs.storage2.ByteStorage;
import com.evnovo.kvs.storage2.PositionalStorage;
import com.evnovo.kvs.storage.memory.MemoryStorage;
import com.evnovo.kvs.storage.memory.SynchronizedStorage;
import com.evnovo.kvs.storage.memory.PageBuffer;
import com.evnovo.kvs.storage.mirror.MirroredStorage;
import com.evnovo.kvs.storage.file.FileStorage;
import com.evnovo.kvs.store.ReplicationLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DataFile {
    public static final int MODE_PLAIN = 1;
    public static final int MODE_RANDOM = 2;
    public static final int MODE_BUFFERED = 3;
    /**
     * Backs buffered and plain modes; legacyEngine backs random mode only. For any other mode both
     * stay null.
     */
    private ByteStorage engine;
    private PositionalStorage legacyEngine;
    public int mode;
    public ReplicationLog replicationLog;
    private String path;
    /**
     * The bare file name, without directories, is the name recorded in the replication log.
     */
    private String fileName;
    private long bytesWritten = 0L;

    /**
     * The mode string is passed to RandomAccessFile or FileStorage, so it must be a mode those
     * accept, such as "r" or "rw". Buffered mode ignores both the path and the string for storage.
     */
    public DataFile(String path, String mode, int m) throws IOException {
        this.path = path;
        this.mode = m;
        fileName = new File(path).getName();
        if (m == MODE_BUFFERED) {
            MemoryStorage storage = new MemoryStorage();
            engine = new SynchronizedStorage(storage);
        } else if (m == MODE_RANDOM) {
            RandomAccessFile raf = new RandomAccessFile(path, mode);
            PageBuffer buffer = new PageBuffer();
            legacyEngine = new MirroredStorage(buffer, raf);
        } else if (m == MODE_PLAIN) {   // MODE_PLAIN
            engine = new FileStorage(path, mode);
        }
    }

    public String getPath() {
        return path;
    }
    
    public long size() throws IOException {
        if (mode == MODE_BUFFERED) {
            return engine.length();
        } else if (mode == MODE_RANDOM) {
            return legacyEngine.size();
        } else if (mode == MODE_PLAIN) {
            return engine.length();
        } else {
            throw new RuntimeException("err mode");
        }
    }

    /**
     * The byte-stream engines position with seek before writing, while random mode writes at the
     * offset directly. The replication log and the byte counter are updated only after the write
     * returns without throwing.
     */
    public void write(long offset, byte[] buffer) throws IOException {
        if (mode == MODE_BUFFERED) {
            engine.seek(offset);
            engine.write(buffer);
        } else if (mode == MODE_RANDOM) {
            legacyEngine.writeAt(offset, buffer);
        } else if (mode == MODE_PLAIN) {
            engine.seek(offset);
            engine.write(buffer);
        } else {
            throw new RuntimeException("err mode");
        }
        if (replicationLog != null) {
            replicationLog.append_write(fileName, offset, buffer);
        }
        bytesWritten += buffer.length;
    }

    /**
     * Fills the whole buffer starting at the offset, using the same per-mode positioning as write.
     */
    public void read(long offset, byte[] buffer) throws IOException {
        if (mode == MODE_BUFFERED) {
            engine.seek(offset);
            engine.readInto(buffer);
        } else if (mode == MODE_RANDOM) {
            legacyEngine.readAt(offset, buffer);
        } else if (mode == MODE_PLAIN) {
            engine.seek(offset);
            engine.readInto(buffer);
        } else {
            throw new RuntimeException("err mode");
        }
    }
    
    /**
     * Reads n bytes into the buffer starting at index bo. Only plain mode supports this; the other
     * two throw.
     */
    public void readRange(long offset, byte[] buffer, int bo, int n) throws IOException {
        if (mode == MODE_BUFFERED) {
            throw new RuntimeException("not imeplemented");
        } else if (mode == MODE_RANDOM) {
            throw new RuntimeException("not imeplemented");
        } else if (mode == MODE_PLAIN) {
            engine.seek(offset);
            engine.read(buffer, bo, n);
        } else {
            throw new RuntimeException("err mode");
        }
    }

    public byte readByte(long offset) throws IOException {
        if (mode == MODE_BUFFERED) {
            engine.seek(offset);
            return engine.readByte();
        } else if (mode == MODE_RANDOM) {
            return legacyEngine.readByteAt(offset);
        } else if (mode == MODE_PLAIN) {
            engine.seek(offset);
            return engine.readByte();
        } else {
            throw new RuntimeException("err mode");
        }
    }

    public void truncate(long newLength) throws IOException {
        if (mode == MODE_BUFFERED) {
            engine.setLength(newLength);
        } else if (mode == MODE_RANDOM) {
            legacyEngine.truncate(newLength);
        } else if (mode == MODE_PLAIN) {
            engine.setLength(newLength);
        } else {
            throw new RuntimeException("err mode");
        }
    }

    public void sync() throws IOException {
        if (mode == MODE_BUFFERED) {
            engine.close();
        } else if (mode == MODE_RANDOM) {
            legacyEngine.close();
        } else if (mode == MODE_PLAIN) {
            engine.close();
        } else {
            throw new RuntimeException("err mode");
        }
    }

    public void close() {
        if (mode == MODE_BUFFERED) {
            engine.force();
        } else if (mode == MODE_RANDOM) {
            legacyEngine.sync();
        } else if (mode == MODE_PLAIN) {
            engine.force();
        } else {
            throw new RuntimeException("err mode");
        }
    }
}
