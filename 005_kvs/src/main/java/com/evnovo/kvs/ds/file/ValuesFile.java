/*
 * Appends length-prefixed records to a random-access file and reads them back by offset. Each
 * record is a tag byte, a 4-byte length and the payload. writePos holds the next append position
 * in memory and moves forward on every append.
 */
package com.evnovo.kvs.ds.file;

import com.evnovo.kvs.io.FileChannelFile;
import com.evnovo.kvs.io.RandomFile;
import com.evnovo.parcer.ByteParser;

import java.io.IOException;

public final class ValuesFile {

    /**
     * One tag byte plus the 4 length bytes that readRecord reads back.
     */
    private static final int RECORD_HEADER_SIZE = 5;

    private static final byte FLAG_RECORD_DESTINATION = 0x5;

    private static final byte FLAG_KEY_INDEX = 0x1;

    private RandomFile file;

    // first write position of an empty file
    private long writePos = 64L;

    private long fileLength = -1L;

    public ValuesFile(String path, String mode) throws IOException {
        file = new FileChannelFile(path, mode);
        long len = file.size();

        System.out.println("EntityValuesFile, FILE LEN: " + len);

        // A non-empty file is appended at its end, and an empty one starts at 64, below which this
        // class writes nothing.
        if (len != 0) {
            writePos = len;
        }
    }

    public void close() throws IOException {
        file.close();
    }

    public long appendRecord(byte[] data) throws IOException {
        return appendTagged(data, FLAG_RECORD_DESTINATION);
    }

    public long appendControl(byte[]data) throws IOException {
        return appendTagged(data, FLAG_KEY_INDEX);
    }
    
    
    private long appendTagged(byte[] data, byte fl) throws IOException {

    	// Zero-length payloads are refused, so every record carries data.
    	if (data.length == 0) { throw new RuntimeException("write_data, (e_data.length == 0)"); }

    	long offset = this.writePos;
    	// The space is reserved before writing, so a 10-byte payload at offset 64 moves writePos
    	// to 79 and returns 64.
    	this.writePos += data.length + RECORD_HEADER_SIZE;

    	this.file.seek(offset);
    	byte[] dl = ByteParser.int_to_bytes(data.length);

    	file.writeByte(fl);
    	file.write(dl);
    	file.write(data);

    	return offset;
    }

    public byte[] readRecord(long offset) throws IOException {
        file.seek(offset);

        // The tag byte is skipped, so the payload is returned whatever the tag.
        file.readByte();
        byte[] l = new byte[4];
        file.read(l);

        byte[] data = new byte[ByteParser.bytes_to_int(l)];
        file.read(data);

        return data;
    }

}
