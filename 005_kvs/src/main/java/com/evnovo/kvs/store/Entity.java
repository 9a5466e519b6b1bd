/*
 * Entity is a property container whose key is fixed at construction. Each constructor hands its
 * arguments to KeyFactory, which uses kind "ROOT" where no kind is given and takes parent as the
 * key's ancestor.
 */
package com.evnovo.kvs.store;

public class Entity extends PropertyContainer {
	
	private Key key;

	public Key get_key() {
		return key;
	}

	
	public Entity(String name) {
		key = KeyFactory.create_key(name);
	}

	public Entity(long name) {
		key = KeyFactory.create_key(name);
	}
	
	public Entity(String kind, String name) {
		key = KeyFactory.create_key(kind, name);
	}
	
	public Entity(String kind, Long id) {
		key = KeyFactory.create_key(kind, id);
	}
	
	public Entity(String name, Key parent) {
		key = KeyFactory.create_key(parent, name);
	}
	
	public Entity(String kind, String name, Key parent) {
		key = KeyFactory.create_key(parent, kind, name);
	}

	public Entity(String kind, Long id, Key parent) {
		key = KeyFactory.create_key(parent, kind, id);
	}
	
	/**
	 * Uses the given key as is, so entities built this way from one key share that Key object.
	 */
	public Entity(Key key) {		
		this.key = key;
	}	

}
