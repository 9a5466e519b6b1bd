/*
 * Contract for file stores of long values addressed by byte offset: allocate returns the offset it
 * wrote to, allocateLinked also takes a link, and values can be read and overwritten by offset.
 */
package com.evnovo.kvs.datastore;

import java.io.IOException;

public abstract class RecordStore {
    
    public abstract long allocate(long data) throws IOException;

    public abstract long allocateLinked(long data, long link) throws IOException;

    public abstract void writeValue(long pos, long data) throws IOException;

    public abstract long readValue(long pos) throws IOException;
    
    /**
     * Both shown implementations close their file here.
     */
    public abstract void flush() throws IOException;
    
}
