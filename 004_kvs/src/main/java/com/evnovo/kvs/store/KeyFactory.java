/*
 * Builds Key instances through a private subclass; calls without a kind use the fixed kind
 * DSROOT25.
 */
package com.evnovo.kvs.store;

public class KeyFactory {
	

	public static Key create_key(String name){
		return new KeyImpl(null, "DSROOT25", name);
	}
	
	public static Key create_key(long id){
		return new KeyImpl(null, "DSROOT25", id);
	}
	
	public static Key create_key(String kind, Object id){
		return new KeyImpl(null, kind, id);
	}
	
	
	public static Key create_key(Key parent, String name){
		return new KeyImpl(parent, "DSROOT25", name);
	}
	
	
	public static Key create_key(Key parent, String kind, Object id){
		return new KeyImpl(parent, kind, id);
	}
	
		
	
			
	
	/**
	 * Reverses get_path: "A:1:B:x" gives B:x with parent A:1. Every name_id comes back as a
	 * String, a name containing ':' splits into extra tokens, and an odd token count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Key key_from_str(String str){
		
		String kind;
		Object name_id;
		
		Key key=null;
		String[] sa=str.split(":");
		for(int i=0;i<sa.length;i+=2){
			kind=sa[i];
			name_id=sa[i+1];
			key=new KeyImpl(key, kind, name_id);
		}
		return key;	
	}
	
	
	private static class KeyImpl extends Key {
		
		public KeyImpl(Key parent, String kind, Object name_id){
			this.parent=parent;
			this.name_id=name_id;
			this.kind=kind;
		}			
	}


}
