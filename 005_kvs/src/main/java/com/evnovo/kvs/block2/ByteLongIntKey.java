/*
 * Immutable hash key made of a byte, a long and an int, boxed into an array so that equality and
 * hashing come from Arrays.equals and Arrays.hashCode.
 */
package com.evnovo.kvs.block2;

import java.util.Arrays;

/**
 * Composite key.
 */
public final class ByteLongIntKey {
    private final Object[] values = new Object[3];
    private final int hash;

    public final byte getFirst() {
        return (Byte) values[0];
    }

    public final long getSecond() {
        return (Long) values[1];
    }

    public final int getThird() {
        return (Integer) values[2];
    }

    public ByteLongIntKey(byte key, long id, int rv) {
        values[0] = key;
        values[1] = id;
        values[2] = rv;
        // Computed once, since the boxed values are never reassigned after construction, so the
        // key stays valid inside a HashMap.
        hash = 31 * Arrays.hashCode(values);
    }

    public final int hashCode() {
        return hash;
    }

    public final boolean equals(Object pairKey) {
        if(this == pairKey) {
            return true;
        }
        if(pairKey == null) {
            return false;
        }
        if(this.getClass() != pairKey.getClass()) {
            return false;
        }
        final ByteLongIntKey that = (ByteLongIntKey) pairKey;
        // Compares the boxed Byte, Long and Integer elements with equals, so a root number
        // narrowed to short and widened back to int matches a key built from the same int.
        return Arrays.equals(this.values, that.values);
    }

    public final String toString() {
        final StringBuilder builder = new StringBuilder("MultiKey[");
        boolean first = true;
        for(final Object value : this.values) {
            if(!first) {
                builder.append(", ");
            }
            builder.append(value);
            first = false;
        }
        builder.append("]");
        return builder.toString();
    }
}
