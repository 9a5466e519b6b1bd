package com.evnovo.kvs.block;

/**
 * Wide branch stores keys and links
 */
public final class IndexBlock extends DataBlock {
    /**
     * Blocks of type 51 decode into this class. Links start after keyLen-wide keys instead of
     * 8-byte slots.
     */
    public IndexBlock(byte[] data) {
        super(data);
    }
    public IndexBlock(int size) {
        super(size);
    }
}
