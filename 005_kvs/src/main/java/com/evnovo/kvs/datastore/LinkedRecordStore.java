/*
 * Stores 16-byte entries in a file, each entry a value followed by a link, and only ever appends,
 * at a position that starts at the file size. A new file has its first 1024 bytes filled with -1
 * longs, then a 64-byte header at offset 0 holding the data start and free head. An existing file
 * restores those header values instead. allocate stores a value with link -1, allocateLinked
 * stores the given link, and readValue returns only the value half of an entry.
 */
package com.evnovo.kvs.datastore;

import com.evnovo.kvs.io.FileChannelFile;
import com.evnovo.kvs.io.RandomFile;
import com.evnovo.parcer.TDataParcer;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

public final class LinkedRecordStore extends RecordStore {
    
    private RandomFile input_stream;
    private long dataStart = 1024;
    private long freeHead = -1;    
    
    /**
     * Next append offset. It must stay a multiple of 16 so that every entry starts on an entry
     * boundary.
     */
    public AtomicLong position; 

    public LinkedRecordStore(String name, String mode) throws IOException {
        input_stream = new FileChannelFile(name, mode);
        if(input_stream.size() == 0) {
            int pos = 0;
            for(int i = 0; i < 128; i++){
                // 128 eight-byte writes make the new file exactly 1024 bytes, a multiple of 16, so
                // the alignment check below passes.
                this.writeValue(pos, -1);
                pos = pos + 8;
            }
            // Written after the slot loop, since the header overwrites bytes 0 to 63.
            TDataParcer tparcer = TDataParcer.create_reader(new byte[64]);
            tparcer.write_long(this.dataStart);
            tparcer.write_long(this.freeHead);
            input_stream.seek(0);
            input_stream.write(tparcer.buf);
        }     
        else {
            byte[] buf  = new byte[64];
            input_stream.seek(0);
            input_stream.read(buf);
            TDataParcer parcer = TDataParcer.create_reader(buf);
            dataStart = parcer.read_long();
            freeHead = parcer.read_long();
        }
        
        position = new AtomicLong(input_stream.size());
        // Example: a 1040-byte file (65 entries) is accepted, while a 1032-byte file is refused.
        if(position.get() % 16 != 0) {
            throw new RuntimeException("nfp % 16 != 0)");
        }
        input_stream.seek(position.get());
    }
    
    public final void flush() throws IOException {
        input_stream.close();
    }
    
    /**
     * Writes only 8 bytes, so at an entry start it replaces the value and leaves the link
     * untouched.
     */
    public final void writeValue(long c_position, long arg1) throws IOException {
        TDataParcer tparcer = new TDataParcer(8);
        tparcer.write_long(arg1);        
        input_stream.seek(c_position);
        input_stream.write(tparcer.buf);
    }
    
    /**
     * The value goes in the first 8 bytes and the link in the next 8; readValue relies on that
     * order.
     */
    public final void writeEntry(long c_position, long arg1, long arg2) throws IOException {
        TDataParcer tparcer = new TDataParcer(16);
        tparcer.write_long(arg1);
        tparcer.write_long(arg2);
        input_stream.seek(c_position);
        input_stream.write(tparcer.buf);
    }
    
    /**
     * Returns the old position and moves forward one 16-byte entry. Callers ignore the result
     * because they already read the position.
     */
    private long advancePosition() {
       return position.getAndAdd(16);
    }
    
    /**
     * Example: at position 1024 this writes the value and -1 at 1024, returns 1024, and leaves the
     * next append at 1040. Zero is refused as a value. Reading the position and advancing it are
     * separate steps, so StoreHandle's lock on the store keeps callers from interleaving.
     */
    public final long allocate(long arg1) throws IOException{
        if(arg1 == 0) throw new RuntimeException("ptr == 0");
        long c_position =  position.get();
        if(c_position % 16 != 0) {
            throw new RuntimeException("(c_position % 16 != 0)");
        }
        input_stream.seek(c_position);
        TDataParcer tparcer = new TDataParcer(16);
        tparcer.write_long(arg1);
        tparcer.write_long(-1);
        input_stream.seek(c_position);
        input_stream.write(tparcer.buf);
        advancePosition();
        return c_position;
    }
    
    /**
     * returns offset
     */
    public final long allocateLinked(long arg1, long arg2) throws IOException {
        // Same alignment and zero checks as allocate, but the caller's link is stored instead of
        // -1.
        if(arg1 == 0) throw new RuntimeException("ptr == 0");
        long c_position =  position.get();
        if(c_position % 16 != 0) {
            throw new RuntimeException("(c_position % 16 != 0)");
        }
        input_stream.seek(c_position);
        writeEntry(c_position, arg1, arg2);
        advancePosition();
        return c_position;
    }
    
    /**
     * Reads the whole 16-byte entry and drops the link.
     */
    public final long readValue(long c_position) throws IOException {
        byte[] buf = new byte[16];
        input_stream.seek(c_position);
        input_stream.read(buf);
        TDataParcer parcer = TDataParcer.create_reader(buf);
        long value = parcer.read_long();
        parcer.read_long();
        return value;
    }
}
