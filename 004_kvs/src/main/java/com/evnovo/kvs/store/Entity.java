/*
 * Pairs a Key, built through KeyFactory from a kind, a name or id and an optional parent, with a
 * PropertyContainer that holds the entity's properties; property calls forward to that container.
 */
package com.evnovo.kvs.store;

import java.util.Map;

public class Entity  {
	

	private Key key;

	public PropertyContainer pc=new PropertyContainer();

	
	
	public Key get_key() {
		return key;
	}


	
	private Entity(String name){
		this.key=KeyFactory.create_key(name);
	}
	
	private Entity(long name){
		this.key=KeyFactory.create_key(name);
	}
	
	
	
	public Entity(String kind, String name){
		this.key=KeyFactory.create_key(kind, name);
	}
		
	public Entity(String kind, Long id){
		this.key=KeyFactory.create_key(kind, id);
	}
	
	
	
	private Entity(String name, Key parent){
		this.key=KeyFactory.create_key(parent, name);
	}
	
	
	public Entity(String kind, String name, Key parent){
		this.key=KeyFactory.create_key(parent, kind, name);
	}
	
	public Entity(String kind, Long id, Key parent){		
		this.key=KeyFactory.create_key(parent , kind, id);	
	}
	
	
	
	public Entity(Key key){
		this.key=key;
	}
	
	
	
	public PropertyContainer get_property_container(){
		return pc;
	}

	
	
	public Map<String, PropertyValue> get_properties() {		
		return pc.get_properties();
	}

	
	
	
	/**
	 * Unchecked cast: a wrong T fails with ClassCastException only where the result is assigned,
	 * and reading an unloaded value needs the container's e_store.
	 */
	@SuppressWarnings("unchecked") public <T> T get_property(String name) {		
		return (T) pc.get_property_value(name);
	}
	
	
	
	/**
	 * value is typed Object, so the container's Object overload runs even when a PropertyValue is
	 * passed.
	 */
	public void set_property(String key, Object value) {
		pc.set_property(key, value);
	}
	
	

	
	public boolean has_property(String name){
		return pc.has_property(name);
	}

}
