/*
 * Immutable hash key that pairs a long with an Integer, used by CacheIndex for a bucket id and a
 * free-table slot number. Equality and hashing come from Arrays.equals and Arrays.hashCode over
 * the boxed pair.
 */
package com.evnovo.kvs.block2;

import java.util.Arrays;

/**
 * Composite key.
 */
public final class LongIntKey {
    private final Object[] values = new Object[2];
    private final int hash;

    public final long getFirst() {
        return (Long) values[0];
    }

    public final Integer getSecond() {
        return (Integer) values[1];
    }

    public LongIntKey(Long key, Integer id) {
        values[0] = key;
        values[1] = id;
        // Fixed at construction, since the elements never change. A key for bucket 3, slot 2
        // prints as MultiKey[3, 2].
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
        final LongIntKey that = (LongIntKey) pairKey;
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
