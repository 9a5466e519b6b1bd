/*
 * Wraps a RecordStore chosen by type code, 1 for FreeListStore and 2 for LinkedRecordStore, and
 * serialises every call by locking on the store object. Any other code leaves store null, and
 * every method then throws NullPointerException when it tries to lock it.
 */
package com.evnovo.kvs.datastore;

import java.io.IOException;

public final class StoreHandle {
    public RecordStore store;
    public String name;
    
    public StoreHandle(String name, String file_mode, int type) throws IOException {
        this.name = name;
        if(type == 1) {
            store = new FreeListStore(name, file_mode);
        }
        if(type == 2) {
            store = new LinkedRecordStore(name, file_mode);
        }
    }  
    
    public final void writeValue(long c_position, long arg1) throws IOException {  
        // Locking on the store rather than on this handle means any other code that synchronizes
        // on the same store also excludes these calls.
        synchronized(store) {
            store.writeValue(c_position, arg1);
        }
    }

    public final long allocate(long arg1) throws IOException {      
        synchronized(store) {
           return store.allocate(arg1);
        }
    }
    
    public final long allocateLinked(long arg1, long arg2) throws IOException {      
        synchronized(store) {
           return store.allocateLinked(arg1, arg2);
        }
    }
    
    public final long readValue(long c_position) throws IOException {
        synchronized(store) {
            return store.readValue(c_position);
        }
    }
    
}
