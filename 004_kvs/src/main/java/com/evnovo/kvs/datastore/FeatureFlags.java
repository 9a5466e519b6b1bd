/*
 * Compile-time switches. As static final constants, changing one needs a recompile of every class
 * that reads them.
 */
package com.evnovo.kvs.datastore;

public class FeatureFlags {
    public static final boolean VERIFY_WRITES = true;
    public static final boolean USE_BUCKET_CACHE = true;
}
