/*
 * Immutable hash key of two longs, used to find log locations by bucket id and page position.
 * Equality and hashing come from Arrays.equals and Arrays.hashCode over the boxed pair, so the
 * order of the two values matters.
 */
package com.evnovo.kvs.block2;

import java.util.Arrays;

/**
 * Composite key.
 */
public final class LongPairKey {
    private final Object[] values = new Object[2];
    private final int hash;

    public final long getFirst() {
        return (Long) values[0];
    }

    public final long getSecond() {
        return (Long) values[1];
    }

    public LongPairKey(Long key, Long id) {
        values[0] = key;
        values[1] = id;
        // Fixed at construction; (5, 100) prints as MultiKey[5, 100] and is not equal to (100, 5).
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
        final LongPairKey that = (LongPairKey) pairKey;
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
