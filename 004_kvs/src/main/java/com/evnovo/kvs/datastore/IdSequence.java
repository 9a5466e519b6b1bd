/*
 * Hands out increasing ids. It stores a reserved ceiling in slot 120 of the pointer table, so the
 * table is written once per block of 2000 ids rather than once per id.
 */
package com.evnovo.kvs.datastore;

import com.evnovo.kvs.ds.exception.ErrorCode;
import com.evnovo.kvs.store.DatastoreException;

import java.util.concurrent.atomic.AtomicLong;

public class IdSequence {
    private PointerTable bucketStore;

    private static long INITIAL_ID = 1000;
    public static long RESERVE_BLOCK = 2000;
    private AtomicLong current = new AtomicLong(INITIAL_ID);

    private long reservedUpTo;
        
    // slot 120 of the pointer table holds the highest reserved id
    public IdSequence(PointerTable bucketStore) {
        this.bucketStore = bucketStore;
        // A stored value other than -1 becomes the starting point. Ids reserved but unused before
        // a restart are therefore skipped, never reissued.
        reservedUpTo = bucketStore.allocatePointer(120);
        if(reservedUpTo != -1)
            current.set(reservedUpTo);
        reserveBlock();
    }

    /**
     * Example: with no stored value, current starts at 1000 and the ceiling becomes 3000, so the
     * first id is 1001. When current reaches 3000, a new ceiling of 5000 is stored before 3001 is
     * returned.
     */
    public synchronized long nextId() {
        try {
            if (current.get() >= reservedUpTo) {
                reserveBlock();
            }
            return current.incrementAndGet();
        } catch (Exception ex) {
            throw new DatastoreException(ex, ErrorCode.EC_NEXT_ID);
        }
    }

    private void reserveBlock() {
        reservedUpTo = current.get() + RESERVE_BLOCK;
        bucketStore.putPointer(120, reservedUpTo);
    }

}
