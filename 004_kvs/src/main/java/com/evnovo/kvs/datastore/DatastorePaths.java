/*
 * Builds the data directory path for one instance under a base path, always ending in "/".
 */
package com.evnovo.kvs.datastore;

public class DatastorePaths {
    private static final String DIR_PREFIX = "datastore_";

    public static String buildDataPath(String basePath, int instanceNumber) {
        String dataPath = null;
        // A null base path throws a RuntimeException instead of returning a path. A base that
        // already ends in / or \ gets no separator added.
        if (null != basePath) {
            if (basePath.endsWith("/") || basePath.endsWith("\\")) {
                dataPath = basePath;
            } else {
                dataPath = basePath + "/";
            }
            String dataDir = "";
            // Numbers below 100 are zero-padded to three digits: base /data with instance 7 gives
            // /data/datastore_007/, 42 gives datastore_042, and 123 gives datastore_123.
            if (instanceNumber < 10) {
                dataDir = DIR_PREFIX + "00" + instanceNumber;
            } else if (instanceNumber < 100) {
                dataDir = DIR_PREFIX + "0" + instanceNumber;
            } else {
                dataDir = DIR_PREFIX + instanceNumber;
            }
            dataPath = dataPath + dataDir + "/";
        } else {
            throw new RuntimeException("Datastore.PATH cannot be NULL");
        }
        return dataPath;
    }

}
