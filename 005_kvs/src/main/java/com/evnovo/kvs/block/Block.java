package com.evnovo.kvs.block;

/**
 * Base of all stored blocks. The header fields mirror the first bytes of data once an encoder
 * writes them or parse() reads them.
 */
public abstract class Block {
    public static int defaultSize = 32;
    public long offset = -1; // -1 while no offset is assigned
    public byte type;
    public int refCount;
    public byte[] data; // raw data in bytes
    public Block(int size) {
        this.data = new byte[size];
    }
    public Block(byte[] data) {
        this.data = data;
    }
    /**
     * Fills the header fields from data. decode() calls it right after construction.
     */
    abstract public void parse();
}
