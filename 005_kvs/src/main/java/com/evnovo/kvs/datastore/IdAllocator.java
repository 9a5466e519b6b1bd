package com.evnovo.kvs.datastore;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out ids in blocks of 2000 and persists each block end at offset 120 before using it. If
 * the end 2000 was stored, a restart reserves up to 4000 and the next id is 2001.
 */
public final class IdAllocator {
    
    StoreHandle blockFile;
    public static long defaultBlock = 1000;
    public static long blockSize = 2000;
    
    AtomicLong nextId=new AtomicLong(0);
    long blockEnd;

    public IdAllocator(StoreHandle storeHandle) throws IOException {
        this.blockFile = storeHandle;
        blockEnd=blockFile.readValue(120);
        if (blockEnd!=-1)
            nextId.set(blockEnd);
        reserveBlock();
    }

    public final synchronized long next() throws IOException {
        if (nextId.get()>=blockEnd)
            reserveBlock();
        return nextId.incrementAndGet();
    }

    /** A fresh id read as the current time stamp: every commit must get its own (see LogController). */
    public final long current() throws IOException {
        return next();
    }

    /** Reserves the next block of ids and persists its end. */
    private void reserveBlock() throws IOException{
        blockEnd=nextId.get()+blockSize;
        blockFile.writeValue(120, blockEnd);
    }    
        
    
}
