/*
 * Stores 8-byte long values in a file that begins with a 64-byte header holding the data start and
 * the head of a free list. A new file first gets 128 slots of -1 (1024 bytes), and the header then
 * overwrites the start. An existing file restores both header values from its first 64 bytes.
 * allocate reuses the slot named by the free head when one is set, and otherwise appends at the
 * end of the file.
 */
package com.evnovo.kvs.datastore;

import com.evnovo.kvs.io.FileChannelFile;
import com.evnovo.kvs.io.RandomFile;
import com.evnovo.parcer.TDataParcer;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

public final class FreeListStore extends RecordStore {
    
    private RandomFile input_stream;
    /**
     * 1024 equals the 128 eight-byte slots written when a new file is created.
     */
    private long dataStart = 1024;
    /**
     * -1 means the list is empty; any other value is the negated offset of a free slot, as
     * allocate reads it.
     */
    private long freeHead = -1;

    private AtomicLong position; 
    
    public FreeListStore(String name, String mode) throws IOException {
        input_stream  = new FileChannelFile(name, mode);
        if(input_stream.size() == 0) {
            int pos = 0;
            for(int i = 0; i < 128; i++){
                this.writeSlot(pos, -1);
                pos = pos + 8;
            }
            // Must follow the slot loop, since the header rewrites bytes 0 to 63 that the loop
            // just set to -1.
            writeHeader();
        }
        else {
            byte[] buf  = new byte[64];
            input_stream.seek(0);
            input_stream.read(buf);
            TDataParcer tparcer = TDataParcer.create_reader(buf);
            dataStart = tparcer.read_long();
            freeHead = tparcer.read_long();
        }
        
        // Appends start at the current file size; for a new file that is 1024, so the first
        // appended value lands at offset 1024.
        position = new AtomicLong(input_stream.size());
        input_stream.seek(position.get());
    }

    /**
     * Closes the file, so no further reads or writes can go through this store.
     */
    public final void flush() throws IOException {
        input_stream.close();
    }
    
    private void writeSlot(long c_position, long arg1) throws IOException {
        TDataParcer tparcer = new TDataParcer(8);
        tparcer.write_long(arg1);        
        input_stream.seek(c_position);
        input_stream.write(tparcer.buf);        
    }
    
    public final void writeValue(long c_position, long arg1) throws IOException {
        writeSlot(c_position, arg1);
    }
    
    public final long allocate(long arg1) throws IOException {
        // A value of zero is refused.
        if(arg1 == 0) throw new RuntimeException("ptr == 0");
        // Example: a free head of -2048 reuses offset 2048. The value stored there becomes the new
        // head and is saved to the header before the slot is overwritten.
        if(freeHead != -1) {
            long c_position = freeHead * -1;
            freeHead = readValue(c_position);
            writeHeader(); 
            writeSlot(c_position, arg1);
            return c_position;
        }
        
        // This read and the advance below are separate steps; StoreHandle's lock on the store
        // keeps callers from interleaving them.
        long c_position =  position.get();
        input_stream.seek(c_position);
        writeSlot(c_position, arg1);
        position.getAndAdd(8);
      
        return c_position;
        
    }
    
    @Override
    public final long allocateLinked(long arg1, long arg2) throws IOException {
        // The link argument is ignored; a plain 8-byte value is stored.
        return allocate(arg1);
    }

    public final long readValue(long c_position)  throws IOException  {
        byte[] buf = new byte[8];
        input_stream.seek(c_position);
        input_stream.read(buf);
        TDataParcer parcer = TDataParcer.create_reader(buf);
        return parcer.read_long();
    }
    
    private void writeHeader() throws IOException {
        TDataParcer tparcer = TDataParcer.create_reader(new byte[64]);
        tparcer.write_long(this.dataStart);
        tparcer.write_long(this.freeHead);
        input_stream.seek(0);
        input_stream.write(tparcer.buf);
    }
    
}
