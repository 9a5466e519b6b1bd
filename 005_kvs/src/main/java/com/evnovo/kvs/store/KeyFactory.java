/*
 * Creates keys through the private KeyImpl subclass, either from kind, name and parent directly or
 * by parsing a colon-separated path string. The overloads without a kind use "ROOT".
 */
package com.evnovo.kvs.store;

public class KeyFactory {

	public static Key create_key(String name) {
		return new KeyImpl(null, "ROOT", name);
	}
	
	public static Key create_key(long name) {
		return new KeyImpl(null, "ROOT", name);
	}

	public static Key create_key(String kind, Object name) {
		return new KeyImpl(null, kind, name);
	}

	public static Key create_key(Key parent, String name) {
		return new KeyImpl(parent, "ROOT", name);
	}
	
	public static Key create_key(Key parent, String kind, Object name) {
		return new KeyImpl(parent, kind, name);
	}

	/**
	 * Reads the string as alternating kind and name segments and chains each new key under the
	 * previous one; "A:a:D:d" yields key D:d whose parent is A:a. Names come back as Strings, so a
	 * numeric id does not come back as a number. An odd number of segments throws
	 * ArrayIndexOutOfBoundsException when the missing name is read.
	 */
	public static Key key_from_str(String key_str) {
		String[] klist = key_str.split(":");
		Key c_parent = null;
		for (int i = 0; i < klist.length; i += 2) {
			String kind = klist[i];
			String name = klist[i + 1];
			c_parent = KeyFactory.create_key(c_parent, kind, name);
		}
		return c_parent;
	}

	/**
	 * Prints a parsed three-level path, then a child key built under it together with the fields
	 * of the child and its parent.
	 */
	public static void main(String[] args) {
		Key parent = key_from_str("A:a:D:d:Z:z");
		System.out.println(parent.get_path());
		
		Entity entity = new Entity("KIND","ID", parent);
		Key key = entity.get_key();
		System.out.println(key.get_path());		
		
		Entity cEntity = new Entity(key);
		
		
		System.out.println(cEntity.get_key().get_name_id());
		System.out.println(cEntity.get_key().get_kind());
		System.out.println(cEntity.get_key().get_path());
		System.out.println(cEntity.get_key().get_parent().get_name_id());
		System.out.println(cEntity.get_key().get_parent().get_kind());
		System.out.println(cEntity.get_key().get_parent().get_path());

	}

	/**
	 * Sets Key's protected fields directly, since Key has no constructor that takes them.
	 */
	private static class KeyImpl extends Key {
		public KeyImpl(Key parent, String kind, Object id_name) {
			super();
			this.parent = parent;
			this.name_id = id_name;
			this.kind = kind;		
		}

	}
}
