/*
 * Reads the declared indexes from the index XML file in the datastore's data directory and
 * registers each one with the datastore's kind configs, in file order.
 */
package com.evnovo.kvs.datastore;

import com.evnovo.kvs.store.KindConfigs;

import java.io.IOException;

public class IndexLoader {

	public void loadIndexes(Datastore2 ds, IndexesXml reader) throws IOException {
		String file = ds.dataPath + IndexesXml.INDEX_FILE_NAME;
		System.out.println("file: " + file);
		KindConfigs.DeclaredIndex[] indexes = reader.readIndexes(file);
		for (int i = 0; i < indexes.length; i++) {
			ds.kindConfigs.add_declared_index(indexes[i]);
		}
	}
}
