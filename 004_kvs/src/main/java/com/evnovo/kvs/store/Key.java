/*
 * Identifies an entity by kind and name or id, chained to an optional parent key; ordering
 * compares the full path strings.
 */
package com.evnovo.kvs.store;

import java.util.ArrayList;

public class Key implements Comparable<Key> {

	protected Key parent;
	
	
	
	protected String kind;
	
	
	
	protected Object name_id;
	
	
		
	
	public Key get_parent(){
		return parent;
	}
		
	public Object get_name_id(){
		return name_id;
	}
	
	public String get_kind(){
		return kind;
	}
		
	/**
	 * Builds the path root first by prepending each ancestor, e.g. parent A:1 and child B:x give
	 * A:1:B:x.
	 */
	public String get_path(){	
		StringBuffer sb=new StringBuffer();
		sb.insert(0, kind+":"+name_id);		
		Key p=parent;
		while(p!=null){
			sb.insert(0, ":");
			sb.insert(0, p.get_kind_name_pair());
			p=p.parent;
		}	
		return sb.toString();		
	}
	
		
	public ArrayList<Key> get_path_list(){
		ArrayList<Key> list=new ArrayList<Key>();
		list.add(0, this);		
		Key p=parent;
		while(p!=null){
			list.add(0, p);
			p=p.parent;
		}
		return list;
	}
	
	
	
	
	
	/**
	 * This is a text comparison, so id 10 sorts before 9, since "K:10" < "K:9".
	 */
	@Override
	public int compareTo(Key o) {	
		return get_path().compareTo(o.get_path());
	}
		

	
	
	public String get_parent_kind_name_pair(){
		if(parent!=null){
			return parent.get_kind_name_pair();
		}
		return null;
	}
	
	
	public String get_kind_name_pair(){
		return this.kind+":"+name_id;
	}

}
