/*
 * Maps a page index to a byte offset by shifting it left 16 bits in total, so index 3 gives
 * 196608.
 */
package com.evnovo.kvs.ds.file;

public final class PageLayout {

    private static final int PAGE_INDEX_BITS = 14;
    private static final int PAGE_INCREMENT_BITS = 2;


    public static int toOffset(int pageIndex) {
        return (((pageIndex << PAGE_INDEX_BITS) | 0) << PAGE_INCREMENT_BITS) | 0;
    }
    
   
 }
