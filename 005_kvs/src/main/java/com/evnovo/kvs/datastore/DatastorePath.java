/*
 * Adds exactly one trailing separator and then a zero-padded folder name. Base /data with instance
 * 7 gives /data/datastore_007/, 42 gives datastore_042/ and 123 gives datastore_123/. A null base
 * throws.
 */
package com.evnovo.kvs.datastore;

public final class DatastorePath {

	public static String datastorePath(String datastore_path, int instanceNumber) {
		String path= null;
		
		if (datastore_path == null)
			throw new RuntimeException("Datastore.PATH cannot be NULL");

		path = datastore_path;
		
		if (!path.endsWith("/") && !path.endsWith("\\")) {
			path += "/";
		}
		
		String instance;
		
		if(instanceNumber < 10){
			instance = "datastore_00"+instanceNumber;
		} else if(instanceNumber < 100){
			instance = "datastore_0"+instanceNumber;
		} else {
			instance = "datastore_"+instanceNumber;
		}
		
		path += instance+"/";
		return path;
	}

}
