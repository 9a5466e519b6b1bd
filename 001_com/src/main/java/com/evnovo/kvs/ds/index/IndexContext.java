/*
 * Bundles what an index controller needs: the database, the property bucket, the index spec and
 * the column map. It also holds an IndexRegistry, built over that same bucket, which reads and
 * writes entities.
 */
package com.evnovo.kvs.ds.index;

import com.evnovo.kvs.ds.BucketController;
import com.evnovo.kvs.ds.Datastore2;
import com.evnovo.kvs.ds.codec.Node;
import com.evnovo.kvs.index.ColumnHeader;
import com.evnovo.kvs.index.IndexData;
import com.evnovo.kvs.index.set.IndexView;

import java.util.HashMap;

/**
 * Think of this class as a dependency injection-controller
 *
 */
public class IndexContext {

	public boolean ready = false;

	private Datastore2 database;
	private BucketController properties;

	/** This is the index ID-table data **/
	public IndexView indexSpec;

	/** This is the column map **/
	public ColumnHeader propertyMap;

	public IndexRegistry registry;

	public HashMap<Long, Node> cache = new HashMap<Long, Node>();

	public IndexContext(Datastore2 database, BucketController properties, IndexView indexSpec, ColumnHeader pc) {
		this.database = database;
		this.properties = properties;
		this.indexSpec = indexSpec;
		this.propertyMap = pc;
		// The registry shares the properties bucket, so entity storage and
		// getProperties().allocator work against the same bucket.
		registry = new IndexRegistry(properties);
	}

	public BucketController getProperties() {
		return properties;
	}

	public Datastore2 getDatabase() {
		return database;
	}

	public IndexView getSpec() {
		return this.indexSpec;
	}

	public int getIndexId(int x) {
		return indexSpec.getIndexId(x);
	}

	private long getCounter() {
		return indexSpec.getCounter();
	}

	public int getPropertyId(String pn) {
		return propertyMap.getPropertyId(pn);
	}

	public IndexData getIndexEntry(int x) {
		return indexSpec.getData(x);
	}

	/**
	 * Indexes in state 1 or 4 are not indexed.
	 * @param x
	 * @return
	 */
	public boolean isIndexed(int x) {
		// The state is read from the spec on every call, so a state change applies to the next
		// caller.
		final byte st = indexSpec.getData(x).state;
		return st != 1 && st != 4;
	}
}
