/*
 * Mutable query description: a kind and/or ancestor key plus optional sort, property-range and
 * id-range settings, with each setter returning this so calls chain.
 */
package com.evnovo.kvs.store.query;

import com.evnovo.kvs.store.Key;

public class Query {

	public Key ancestor;
	public String kind;
	
	/**
	 * Parallel to sort_direction, so entry i pairs a property name with its direction; arrays are
	 * stored as given, not copied.
	 */
	public String property_name[];
	public int sort_direction[];
	
	public Object from_property[];
	public Object to_property[];
	
	public Object from_id;
	public Object to_id;
	
	/**
	 * Defaults hold until set_policy is called.
	 */
	public RangePolicy policy1 = RangePolicy.INCLUSIVE;
	public RangePolicy policy2 = RangePolicy.EXCLUSIVE;

	/**
	 * Zero by default, which equals ScanDirection.FORWARD; reverse is the only method that changes
	 * it.
	 */
	public int scan_direction;
	
	public Query(String kind){
		this(kind, null);
	}
	
	public Query(Key ancestor){
		this(null, ancestor);
	}
	
	public Query(String kind, Key ancestor){
		this.kind = kind;
		this.ancestor = ancestor;

	}
	
	
	public Query set_sort(String property_name, int sort_direction){
		return set_sort(new String[]{property_name}, new int[]{sort_direction});
	}
	public Query set_sort(String[] property_name, int[] sort_direction){
		
		this.property_name = property_name;
		this.sort_direction = sort_direction;
		return this;
	}
	public Query set_property_range(Object[] from_property, Object[] to_property){
		this.from_property = from_property;
		this.to_property = to_property;
		return this;
	}
	
	public Query set_id_range(Object from_id, Object to_id){
		this.from_id = from_id;
		this.to_id = to_id;
		return this;
	}
	
	public Query set_policy(RangePolicy policy1, RangePolicy policy2) {
		
		this.policy1 = policy1;
		this.policy2 = policy2;
		
		return this;
	}
	
	public Query reverse(){
		scan_direction = ScanDirection.REVERSE;

		return this;
	}
}
