package com.evnovo.kvs.ds.bucket;

/**
 * File-name suffix of a bucket: the b_, e_, p_ and l_ files of bucket id n end in
 * the hex of 1111111111111888 + 111*n (id 0 = root "3f28cb71574d0", id 1 = common "3f28cb715753f").
 */
public final class BucketIds {

    private static final long BASE = 1111111111111888L;
    private static final long STEP = 111L;

    public static String format(long id) {
        return Long.toHexString(BASE + STEP * id);
    }
}
