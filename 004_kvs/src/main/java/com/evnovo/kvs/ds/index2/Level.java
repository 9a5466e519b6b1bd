/*
 * Base for one link in a singly linked chain with one level per key in an entity's ancestry; each
 * level holds the shared LevelChain and its own key, and next is null at the last ancestor.
 */
package com.evnovo.kvs.ds.index2;

import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.Key;

public abstract class Level {
	protected LevelChain owner;
	public Level next;
	protected Key key;

	public Level(LevelChain owner, Key key) {
		this.owner = owner;
		this.key = key;
	}

	public abstract void updateIndex(IdxKey[] records);

	public abstract void open();
	
	public abstract void begin();
	
	public abstract void write(Entity entity);
	
	public abstract void bindStores();

	public abstract void remove(Entity entity);

	public abstract void commit();

	public abstract void initialize();

	public abstract long getVersion();
	
}
