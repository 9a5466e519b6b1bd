/*
 * Appends typed, length-prefixed byte blocks to the end of a DataFile and reads them back by the
 * offset returned at append time, which serves as the block id. Each block is a 1-byte type tag, a
 * 4-byte big-endian length and the data. New files start writing after a 64-byte header area;
 * reopened files resume at their current size. Reads take one of two paths, chosen by the file's
 * mode: two direct reads, or one read of up to 256 bytes into a reused buffer followed by a ranged
 * read for the rest.
 */
package com.evnovo.kvs.ds.pointer;

import com.evnovo.kvs.codec.BigEndianCodec;
import com.evnovo.kvs.codec.ByteStream;
import com.evnovo.kvs.storage.DataFile;

import java.io.IOException;

public class BlockStore {

	public static final int TYPE_PLAIN = 0;
	public static final int TYPE_LIST = 1;
	public static final int TYPE_MAP = 2;
	public static final int TYPE_BYTES = 3;
	public static final int TYPE_STRING = 4;
	public static final int TYPE_LONG = 5;
	public static final int TYPE_INT = 6;
	public static final int TYPE_DOUBLE = 5;

	// Header
	// 8B - write offset
	// 8B - root offset, -1 for none set
	public static final int HEADER_SIZE = 64;

	private DataFile file;
	/**
	 * Offset for the next append, which is also the id the next block will get.
	 */
	private long writeOffset = HEADER_SIZE;
	private long rootOffset = -1;

	private static final int MAX_INLINE_SIZE = 256;
	private byte[] buffer = new byte[MAX_INLINE_SIZE];

	// Block
	// 1 Byte - Type
	// 4 Bytes - Length
	// ...Data

	public BlockStore(DataFile file) throws IOException {
		this.file = file;
		long length = file.size();
		if (length != 0) {
			writeOffset = length;
		}
	}

	//
	// Header
	//

	public void flush() throws IOException {
		file.sync();
	}

	private long readFileLength() throws IOException {
		return file.size();
	}

	/**
	 * Writes writeOffset then rootOffset as the first 16 bytes of a zero-filled 64-byte region at
	 * offset 0.
	 */
	private void writeHeader() throws IOException {
		byte[] bytes = new byte[HEADER_SIZE];

		ByteStream stream = ByteStream.wrap(bytes);
		stream.writeLong(writeOffset);
		stream.writeLong(rootOffset);
		file.write(0, stream.data);
	}

	private void readHeader() throws IOException {
		byte[] bytes = new byte[HEADER_SIZE];

		file.read(0, bytes);

		ByteStream stream = ByteStream.wrap(bytes);
		writeOffset = stream.readLong();
		rootOffset = stream.readLong();
	}

	//
	// Data
	//

	public long appendPlain(byte[] data) throws IOException {
		// The data is stored unchanged; only the type byte differs: 5 here, 4 for appendBytes and
		// 1 for appendCompressed.
		return appendBlock(data, (byte) 5);
	}
	
	public long appendBytes(byte[] data) throws IOException {
		return appendBlock(data, (byte) 4);
	}
	
	public byte[] readBlock(long bid) throws IOException {
		return readBlockData(bid);
	}
	

	public long appendCompressed(byte[] data) throws IOException {
		return appendBlock(data, (byte) 1);
	}

	public byte[] readBlockAt(long offset) throws IOException {
		return readBlockData(offset);
	}
	
	private long appendBlock(byte[] data, byte type) throws IOException {
		// Empty data, and data of 1073741824 bytes (2^30) or more, are rejected before anything is
		// written.
		if (!(data.length != 0)) {
			throw new RuntimeException("write_data, (e_data.length == 0)");
		}

		if (!(data.length < 1073741824)) {
			throw new RuntimeException("e_data.length > TestFlags.MAX_EDATA: " + data.length);
		}

		long bid = writeOffset;
		// The offset advances by the 5-byte block header plus the data; in an empty file a 10-byte
		// append returns 64 and moves writeOffset to 79.
		writeOffset += 5 + data.length;// Header + data

		ByteStream stream = new ByteStream(5 + data.length);
		stream.writeByte(type);
		stream.writeInt(data.length);
		stream.writeBytes(data);
		
		// The whole block goes out in one write at the reserved offset.
		file.write(bid, stream.data);
		return bid;		
	}

	private byte[] readBlockData(long bid) throws IOException {
		if (file.mode == DataFile.MODE_PLAIN) {
			return readLargeBlock(bid);
		}
		return readPlainBlock(bid);
	}

	/**
	 * Reads the 4-byte length at offset+1, then that many data bytes at offset+5; the type byte is
	 * read but not returned.
	 */
	private byte[] readPlainBlock(long offset) throws IOException {
		// Data Type
		file.readByte(offset);

		// Double Read
		// - Read length || Read edata
		byte[] lenBytes = new byte[4];
		file.read(offset + 1, lenBytes);
		int len = BigEndianCodec.decodeInt(lenBytes);

		byte[] data = new byte[len];
		file.read(offset + 5, data);

		return data;
	}

	/**
	 * Reads up to 256 bytes, or to end of file if that is nearer, and decodes the type and length
	 * from that first chunk.
	 */
	private byte[] readLargeBlock(long offset) throws IOException {
		byte[] backing = null;

		// Read up to MAX_INLINE_SIZE, or to EOF if nearer
		long len = file.size() - offset;
		if (len < MAX_INLINE_SIZE) {
			backing = new byte[(int) len];
		} else {
			// Reuses the instance's 256-byte buffer, so the data is copied out into a new array
			// before it is returned.
			backing = buffer;
		}

		file.read(offset, backing);

		byte type = backing[0];

		byte[] dataLenBytes = new byte[] { backing[1], backing[2], backing[3], backing[4] };
		int dataLen = BigEndianCodec.decodeInt(dataLenBytes);

		if (!(dataLen < 1073741824)) {
			throw new RuntimeException("e_data.length > TestFlags.MAX_EDATA: " + dataLen);
		}

		byte[] dataBytes = new byte[dataLen];

		// remaining > 0 when the block does not fit in the first read
		int remaining = dataLen + 5 - backing.length;
		// With dataLen 300 the block spans 305 bytes and remaining is 305 - 256 = 49: 251 bytes
		// come from the buffer and 49 more are read from offset + 256. With dataLen 100, remaining
		// is negative and all 100 bytes are copied from the chunk.
		if (remaining > 0) {
			System.arraycopy(backing, 5, dataBytes, 0, backing.length - 5);
			file.readRange(offset + MAX_INLINE_SIZE, dataBytes, backing.length - 5, remaining);

			file.readRange(offset + MAX_INLINE_SIZE, dataBytes, dataLen - remaining, remaining);
		} else {
			// Already read whole block, just copy
			System.arraycopy(backing, 5, dataBytes, 0, dataBytes.length);
		}

		return dataBytes;
	}

}
