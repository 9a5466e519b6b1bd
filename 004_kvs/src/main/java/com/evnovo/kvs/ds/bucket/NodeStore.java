/*
 * Reads and writes 8-byte longs at byte positions in one DataFile, encoded through ByteStream. On
 * construction it asks the file to truncate to 4096 bytes, which matches FreeList's 512 heads of 8
 * bytes each. Every failure is rethrown as FbLookupException.
 */
package com.evnovo.kvs.ds.bucket;

import com.evnovo.kvs.codec.ByteStream;
import com.evnovo.kvs.storage.DataFile;

import java.io.IOException;

public class NodeStore {

	public static final int STEP = 8;
	private DataFile file;

	public NodeStore(DataFile file)  {
		try {
			this.file = file;
			file.truncate(4096);
		} catch (Exception e) {
			throw new FbLookupException(e);
		}
	}

	/**
	 * Slot i is read from byte 8 * i whatever step is; len 512 covers bytes 0 to 4095.
	 */
	public long[] readHeads(int step, int len) {
		try {
			long[] data = new long[len];
			int offset = 0;
			for(int i=0;i<data.length;i++) {
				int idx = step * i;
				data[i] = readLong(offset);
				offset += 8;
			}

			return data;
		} catch (Exception e) {
			throw new FbLookupException(e);
		}
	}

	public long readLong(long position) {
		try {
			byte[] dt = new byte[8];
			file.read(position, dt);
			return	ByteStream.wrap(dt).readLong();
		} catch (Exception e) {
			throw new FbLookupException(e);
		}
	}

	public void writeLong(long position, long val) {
		try {
			// Encodes val into a fresh 8-byte buffer, then writes the whole buffer at position.
			ByteStream s = new ByteStream(8);
			s.writeLong(val);
			file.write(position, s.data);

		} catch (Exception e) {
			throw new FbLookupException(e);
		}
	}

	public void flush() {
		try {
			file.sync();
		} catch (IOException e) {
			throw new FbLookupException(e);
		}
	}
}
