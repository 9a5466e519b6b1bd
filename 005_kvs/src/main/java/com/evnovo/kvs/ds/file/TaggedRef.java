/*
 * Pairs an object with an int of flag bits.
 */
package com.evnovo.kvs.ds.file;

public final class TaggedRef {
    public Object value;
    private int bits;

    public TaggedRef() {

    }

    public TaggedRef(Object value) {
        this.value = value;
    }

    public TaggedRef(Object value, int flags) {
        this.value = value;
        this.bits = flags;
    }

    /**
     * The unsigned shift keeps only the upper 16 bits, so flags 0x30000 give 3.
     */
    public int getFlags() {
        return (bits >>> 16);
    }
}
