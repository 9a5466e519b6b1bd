/*
 * Holds an optional sort and range for KeyValue.iterator and ReadUncommitted.iterator, built
 * through chainable setters. Either may stay null: the iterator methods then fill in a default
 * sort or use their overload without a range.
 */
package com.evnovo.kvs.kv;

import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.store.query.RangePolicy;

public class KvQuery {

    private Sort sort;
    private Range range;

    public Sort get_sort() {
        return sort;
    }

    public KvQuery set_sort() {
        this.sort = new Sort();
        return this;
    }

    public KvQuery set_sort(int sd) {
        this.sort = new Sort(sd);
        return this;
    }

    public KvQuery set_range(AKey from, RangePolicy policy1, AKey to, RangePolicy policy2) {
        this.range = new Range(from, policy1, to, policy2);

        return this;
    }

    public KvQuery set_range(AKey from, AKey to) {
        this.range = new Range(from, to);
        return this;
    }


    public Range get_range() {
        return range;
    }


    public static class Sort {

        /**
         * In the iterator methods, 0 selects a forward iterator and 1 a reverse one.
         */
        public int direction = 0;

        public Sort() {
            this(0);
        }

        public Sort(int sd) {
            this.direction = sd;
        }
    }

    public static class Range {
        public AKey from;
        public AKey to;

        /**
         * The two-key constructor keeps these defaults, INCLUSIVE for from and EXCLUSIVE for to.
         */
        public RangePolicy policy1 = RangePolicy.INCLUSIVE;
        public RangePolicy policy2 = RangePolicy.EXCLUSIVE;

        public Range(AKey from, AKey to) {
            this.from = from;
            this.to = to;
        }

        public Range(AKey from, RangePolicy policy1, AKey to, RangePolicy policy2) {
            this.from = from;
            this.to = to;
            this.policy1 = policy1;
            this.policy2 = policy2;
        }
    }


}
