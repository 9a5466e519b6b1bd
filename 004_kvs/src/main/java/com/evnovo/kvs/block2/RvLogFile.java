/*
 * Wraps one log path as two storages over a shared PageBuffer. Reads go through primaryFile, while
 * writes, appends and length queries go through mirrorFile. Each header write, append and length
 * change is repeated to the replication log when one is present. In buffered mode both storages
 * wrap memory only; otherwise each also wraps its own RandomAccessFile on the same path. A
 * fixed-size header at offset 0 holds the start id and format version.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.codec.ByteStream;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.datastore.RvLogException;
import com.evnovo.kvs.storage.DataFile;
import com.evnovo.kvs.storage2.PositionalStorage;
import com.evnovo.kvs.storage.memory.BufferStorage;
import com.evnovo.kvs.storage.memory.PageBuffer;
import com.evnovo.kvs.storage.mirror.MirroredStorage;
import com.evnovo.kvs.store.ReplicationLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RvLogFile {
	
	public static final int HEADER_SIZE = 128;
	public static final int SLOT_A_SIZE = 16;
	public static final int SLOT_B_SIZE = 32;
	
	/**
	 * Written into new headers, and replaced by the stored value when an existing file is opened.
	 */
	private short formatVersion = 21;
	public PositionalStorage primaryFile;
	private PositionalStorage mirrorFile;
	private long startTs = 0;
	public ReplicationLog replicationLog;
	
	Datastore2 owner;
	private String path;
	private String fileName;
	
	public RvLogFile(Datastore2 owner, String path, String mode) {
		this.owner = owner;
		this.path = path;
		replicationLog = Datastore2.replicationLog;
		fileName = new File(path).getName();
		try {
			if(owner.instanceConfig.get_mmode() == DataFile.MODE_BUFFERED) {
				PageBuffer memoryBuffer = new PageBuffer();
				primaryFile = new BufferStorage(memoryBuffer);
				mirrorFile = new BufferStorage(memoryBuffer);
			} else {
				RandomAccessFile primary = new RandomAccessFile(path, mode);
				RandomAccessFile mirror = new RandomAccessFile(path, mode);
				PageBuffer memoryBuffer = new PageBuffer();
				primaryFile = new MirroredStorage(memoryBuffer, primary);
				mirrorFile = new MirroredStorage(memoryBuffer, mirror);
			}
			// An empty storage counts as a new log and gets a fresh start id and header. An
			// existing log has its header read, then both storages are set to the mirror's size,
			// which is also replicated.
			if(primaryFile.size() == 0) {
				startTs = owner.idSequence.nextId();
				writeHeader();
			} else {
				readHeader();
				setLength(mirrorFile.size());
			}
		} catch(Exception e) {
			throw new RvLogException(e);
		}
	}
	
	/**
	 * A new start id and header are written first, then both storages are cut back to HEADER_SIZE.
	 * This discards every record but keeps the 128-byte header.
	 */
	public void resetLog() {
		try {
			this.startTs = owner.idSequence.nextId();
			writeHeader();
			long length = HEADER_SIZE;
			primaryFile.truncate(length);
			mirrorFile.truncate(length);
			if(replicationLog != null)
				replicationLog.append_set_length(this.fileName, length);
		} catch(Exception e) {
			throw new RvLogException(e);
		}
	}
	
	/**
	 * Rewrites the header with the current start id before cutting; a length below HEADER_SIZE
	 * would cut into that header.
	 */
	public void truncate(long length) {
		try {
			writeHeader();
			primaryFile.truncate(length);
			mirrorFile.truncate(length);
			if(replicationLog != null)
				replicationLog.append_set_length(this.fileName, length);
		} catch(Exception e) {
			throw new RvLogException(e);
		}
	}

	// header layout: long at 0, start timestamp at 16, format version at 32
	private void writeHeader() throws IOException {
		long offset = 0;
		// The whole HEADER_SIZE stream is written at offset 0 as one block; the long at position 0
		// is always 0.
		ByteStream stream = new ByteStream(HEADER_SIZE);
		stream.writeLong(offset);
		stream.setPos(SLOT_A_SIZE);
		stream.writeLong(startTs);
		stream.setPos(SLOT_B_SIZE);
		stream.writeShort(formatVersion);
		mirrorFile.writeAt(0, stream.data);
		if(replicationLog != null) 
			replicationLog.append_write(this.fileName, 0, stream.data);
	}
	
	private void readHeader() throws IOException {
		long offset = 0;
		byte[] headerBlock = new byte[HEADER_SIZE];
		primaryFile.readAt(0, headerBlock);
		ByteStream stream = ByteStream.wrap(headerBlock);
		stream.readLong();
		stream.setPos(SLOT_A_SIZE);
		startTs = stream.readLong();
		stream.setPos(SLOT_B_SIZE);
		formatVersion = stream.readShort();
	}
	
	/**
	 * The replicated offset is the mirror's size before the append, where n begins: with only the
	 * 128-byte header present, the first append is logged at 128.
	 */
	public void appendBytes(byte[] n) {
		try {
			long offset = mirrorFile.size();
			mirrorFile.append2(n);
			if(replicationLog != null)
				replicationLog.append_write(this.fileName, offset, n);
		} catch(Exception e) {
			throw new RvLogException(e);
		}
	}

	/**
	 * The buffer's length sets how many bytes are requested, and the storage's readAt result is
	 * returned.
	 */
	public int readBytes(byte[] buffer, long offset) {
		try {
			return primaryFile.readAt(offset, buffer);
		} catch(Exception e) {
			throw new RvLogException(e);
		}
	}

	public byte readByte(long offset) {
		try {
			return primaryFile.readByteAt(offset);
		} catch(Exception e) {
			throw new RvLogException(e);
		}
	}

	public void close() {
	}

	private void setLength(long length) throws IOException {
		primaryFile.truncate(length);
		mirrorFile.truncate(length);
		if(replicationLog != null)
			replicationLog.append_set_length(this.fileName, length);
	}
	
	public long getLength() {
		try {
			return mirrorFile.size();
		} catch(Exception e) {
			throw new RvLogException(e);
		}
	}
	
	/**
	 * Closes both storages; no data is written by this method itself.
	 */
	public void flushLog() {
		try {
			primaryFile.close();
			mirrorFile.close();
		} catch(Exception e) {
			throw new RvLogException(e);
		}
	}
	
	/**
	 * True while the log holds no more than the header, e.g. straight after resetLog.
	 */
	public boolean isHeaderOnly() {
		if(getLength() <= HEADER_SIZE) 
			return true;
		return false;
	}
	
	private void cleanup() {
	}

	private long getPosition() {
		try {
			return primaryFile.size();
		} catch(Exception e) {
			throw new RvLogException(e);
		}
	}

}
