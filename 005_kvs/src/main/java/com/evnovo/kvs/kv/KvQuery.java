/*
 * Options for KeyValue.iterator: an optional sort direction and an optional key range. Each add
 * method replaces any earlier sort or range and returns this for chaining.
 */
package com.evnovo.kvs.kv;

import com.evnovo.kvs.key.AKey;

public class KvQuery {

    public static class Sort{
        /**
         * KeyValue builds a forward iterator for 1 and a backward one for 2.
         */
        public int direction = 1;
        public Sort(){
            this(1);
        }
        public Sort(int sd){
            this.direction = sd;
        }
    }

    public static class Range{
        public enum RangePolicy{
            EXCLUSIVE, INCLUSIVE;
        }

        public AKey from;
        public AKey to;
        /**
         * policy1 applies to the from bound and policy2 to the to bound.
         */
        public RangePolicy policy1;
        public RangePolicy policy2;

        /**
         * The two-key form is half-open, with from included and to excluded.
         */
        public Range(AKey from, AKey to){
            this.from = from;
            this.to = to;
            this.policy1 = RangePolicy.INCLUSIVE;
            this.policy2 = RangePolicy.EXCLUSIVE;
        }

        public Range(AKey from, RangePolicy policy1, AKey to, RangePolicy policy2){
            this.from = from;
            this.to = to;
            this.policy1 = policy1;
            this.policy2 = policy2;
        }

    }

    private Sort sort;
    private Range range;

    /**
     * Stays null until an addSort call, and KeyValue.iterator adds the default one when it finds
     * null.
     */
    public Sort get_sort(){
        return this.sort;
    }

    public KvQuery addSort(){
        this.sort = new Sort();
        return this;
    }

    public KvQuery addSort(int sd){
        this.sort = new Sort(sd);
        return this;
    }

    public KvQuery addRange(AKey from, Range.RangePolicy policy1, AKey to, Range.RangePolicy policy2){
        this.range = new Range(from, policy1, to, policy2);
        return this;
    }

    public KvQuery addRange(AKey from, AKey to){
        this.range = new Range(from, to);
        return this;
    }

    public Range getRange(){
        return range;
    }

}
