/*
 * Keeps the log as two ByteStore handles over one shared MemoryBuffer, either purely in memory
 * (mode 3) or each backed by its own RandomAccessFile on the same path. Appends and header writes
 * go through the mirror handle, length changes go through both handles, and reads go through the
 * primary. Every change is also sent to the replication log when one is set. A 128-byte header
 * holds a write pointer and a version: a new empty file gets a header built from the allocator's
 * position, while an existing one has its header read back.
 */
package com.evnovo.kvs.codec;

import com.evnovo.kvs.ds.RvLogException;
import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.storage.ByteStore;
import com.evnovo.kvs.storage.file.FileByteStore;
import com.evnovo.kvs.storage.memory.MemoryBuffer;
import com.evnovo.kvs.storage.memory.MemoryByteStore;
import com.evnovo.kvs.buffer.BufferWriter;
import com.evnovo.kvs.store.ReplicationLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RvLogFile {
	
	public static final int HEADER_SIZE = 128;
	
	public static final int FIELD_OFFSET_A = 16;	
	public static final int FIELD_OFFSET_B = 32;
	
	/**
	 * Written into new headers and replaced by the stored value when an existing header is read.
	 */
	private short version = 21;
	
	public ByteStore primaryFile;
	
	private ByteStore mirrorFile;
	
	/**
	 * Stored at header offset 16, taken from the page allocator on creation and by
	 * truncateToHeader, and loaded by readHeader otherwise.
	 */
	private long writePointer = 0;
	
	/**
	 * Copied from Datastore2.replicationLog at construction; when it is null, changes are not
	 * mirrored to it.
	 */
	public ReplicationLog replicationLog;
	
	Datastore2 controller;
	private String path;
	private String fileName;
	
	
	public RvLogFile(Datastore2 controller, String l_path, String rw_mode) {
		
		this.controller = controller;
		this.path = l_path;
		
		this.replicationLog = Datastore2.replicationLog;
		this.fileName = new File(l_path).getName(); 
		
		try {
			
			// mode 3: both handles share an in-memory buffer, no file is opened
			if (controller.instanceConfig.get_mmode() == 3) {
				MemoryBuffer buffer = new MemoryBuffer();
				this.primaryFile = new MemoryByteStore(buffer);
				this.mirrorFile = new MemoryByteStore(buffer);
				
			} else {
				// Two independent handles are opened on the same path, with rw_mode passed
				// straight through.
				RandomAccessFile primary_raf = new RandomAccessFile(l_path, rw_mode);
				RandomAccessFile mirror_raf = new RandomAccessFile(l_path, rw_mode);

				MemoryBuffer buffer = new MemoryBuffer();
				this.primaryFile = new FileByteStore(buffer, primary_raf);
				this.mirrorFile = new FileByteStore(buffer, mirror_raf);
			}
		
			
			// Length 0 marks a fresh log that still needs its header.
			if (this.primaryFile.length() == 0) {
				
				writePointer = controller.pageAllocator.currentPosition();
				writeHeader();
			
			} else {				
				readHeader();
				// Reapplies the mirror's length to both handles and records that length in the
				// replication log.
				resize(mirrorFile.length());
			}
			
		} catch (Exception e) {
			throw new RvLogException(e);
		}

	}
	
	
	/**
	 * The write pointer is refreshed before the header is rewritten, then both handles are cut to
	 * the 128-byte header.
	 */
	public void truncateToHeader() {
		
		try {
			this.writePointer = controller.pageAllocator.currentPosition();
			writeHeader();	        
			this.primaryFile.setLength(HEADER_SIZE);
			this.mirrorFile.setLength(HEADER_SIZE);
			
			if (this.replicationLog != null) {
				replicationLog.append_set_length(fileName, HEADER_SIZE);
	        }
		} catch (Exception e) {
			throw new RvLogException(e);
		}
		
	}
	
	
	/**
	 * Unlike truncateToHeader, keeps the current write pointer in the rewritten header; size must
	 * be at least HEADER_SIZE for that header to survive the cut.
	 */
	public void truncate(long size) {
		
		try {
			writeHeader();	        
			this.primaryFile.setLength(size);
			this.mirrorFile.setLength(size);
			
			if (this.replicationLog != null) {
				replicationLog.append_set_length(fileName, size);
	        }
		} catch (Exception e) {
			throw new RvLogException(e);
		}
		
	}
	

	// header layout: long at 0, write pointer at 16, version at 32
	private void writeHeader() throws IOException {
		long offset = 0;

		BufferWriter writer = new BufferWriter(HEADER_SIZE);

		// The first long of the header is always 0.
		writer.putLong(offset);
		writer.position(FIELD_OFFSET_A);
		writer.putLong(writePointer);
		writer.position(FIELD_OFFSET_B);

		writer.putShort(version);
		
		// Written at position 0 through the mirror, so it overwrites the first 128 bytes rather
		// than appending.
		mirrorFile.write(0, writer.bytes);
		
		if (this.replicationLog != null) {		
			replicationLog.append_write(fileName, 0L, writer.bytes);
		}
		
	}
	
	
	private void readHeader() throws IOException {
		long offset = 0;

		byte[] header_buffer = new byte[HEADER_SIZE];
		primaryFile.read(0, header_buffer);
		
		BufferWriter reader = BufferWriter.wrap(header_buffer);
		// The leading long is read only to move past it to the write pointer.
		long header_int = reader.getLong();
		reader.position(FIELD_OFFSET_A);
		writePointer = reader.getLong();
		reader.position(FIELD_OFFSET_B);
		version = reader.getShort();

	}
	
	
	public void append(byte[] data) {
		try {
			// The mirror's length before the append is the offset the data lands at, and the
			// replication log is sent that same offset.
			long position = this.mirrorFile.length();

			this.mirrorFile.append(data);

	        if (this.replicationLog != null) {
	        	replicationLog.append_write(fileName, position, data);
	        }
	        
		} catch (Exception e) {
			throw new RvLogException(e);
		}
	}
	

	
	public int readAt(byte[] buffer, long read_POS) {
		
		int readed = 0;
		
		try {
		
			// Returns the count reported by the primary handle's read.
			readed = primaryFile.read(read_POS, buffer);

		} catch (Exception e) {
			throw new RvLogException(e);
		}

		return readed;
		
	}
	
	
	
	public byte readByte(long r_position) {
		try {
			
			return primaryFile.readByte(r_position);
			
		} catch (Exception e) {
			throw new RvLogException(e);
		}
	}
	
	

	public void flushNoop() {
	}
	
	private void resize(long size) throws IOException {
		
		this.primaryFile.setLength(size);
		this.mirrorFile.setLength(size);

		
		if (this.replicationLog != null) {
			replicationLog.append_set_length(fileName, size);
        }

	}
	

	public long size() {
		
		try {
			
			// Taken from the mirror handle and includes the header.
			long size = this.mirrorFile.length();
		
			return size;
			
		} catch (Exception e) {
			throw new RvLogException(e);
		}
	}
	
	
	public void sync() {
		
		try {
			
			// Both handles are synced, primary first.
			this.primaryFile.sync();
			this.mirrorFile.sync();
			
		} catch (Exception e) {
			throw new RvLogException(e);
		}
	}
	
	
	
	public boolean isHeaderOnly() {
		// Example: a log of exactly 128 bytes counts as header only, while 129 bytes does not.
		if (this.size() <= HEADER_SIZE) {
			return true;
		} else {
			return false;
		}
	}
	
	
	private void unresolvedSetFileSize() {
		throw new Error("Unresolved compilation problem: \n"
				+ "\tThe method set_file_size(int) is undefined for the type RvLogFile\n");
	}
	
	
	
	private long readWritePointer() {
		try {
			
			long w_position = primaryFile.length();
			
			return w_position;
			
		} catch (Exception e) {
			throw new RvLogException(e);
		}
	}
	
}
