/*
 * Identifies an entity by kind, a name or numeric id, and an optional parent key, forming a chain
 * up to a root ancestor. Keys order by their full path string.
 */
package com.evnovo.kvs.store;

import java.util.ArrayList;

public class Key implements Comparable<Key> {
	protected Key parent;
	protected Object name_id;
	protected String kind;	
	
	public Key get_parent() {
		return parent;
	}

	public Object get_name_id() {
		return name_id;
	}

	public String get_kind() {
		return kind;
	}
	

	/**
	 * Builds "kind:name" pairs from the root ancestor down to this key by inserting each parent's
	 * pair at the front; parent A:a with this key B:b gives "A:a:B:b".
	 */
	public String get_path() {
		StringBuffer sb = new StringBuffer();
		sb.insert(0, kind + ":" + name_id);
		Key c_parent = parent; // current parent

		while (c_parent != null) {
			sb.insert(0, ":");
			sb.insert(0, c_parent.get_kind_name_pair());
			c_parent = c_parent.parent; // c_parent to parent as new parent ref			
		}

		return sb.toString();
	}

	/**
	 * Root ancestor first, this key last.
	 */
	public ArrayList<Key> get_path_list() {
		
		ArrayList<Key> key_list = new ArrayList<Key>();
		key_list.add(0, this);
		Key c_parent = parent; // current parent

		while (c_parent != null) {
			key_list.add(0, c_parent);
			c_parent = c_parent.parent; // c_parent to parent as new parent ref			
		}
		
		return key_list;
	}
	
	public String get_parent_kind_name_pair(){
		if(this.parent != null)
			return this.parent.get_kind_name_pair();
		else 
			return null;
	}
	
	public String get_kind_name_pair(){
		return kind + ":"+name_id;
		
	}
	
	/**
	 * Compares text, not numbers, so under the same parent "A:10" sorts before "A:9".
	 */
	public int compareTo(Key another) {
		return this.get_path().compareTo(another.get_path());
	}
}
