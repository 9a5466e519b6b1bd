/*
 * Describes a query by entity kind, ancestor key or both, with at most one sort and at most one
 * key range attached through chained add methods. Each addSort or addRange call replaces the
 * earlier sort or range instead of adding to it. Each returns this, so calls can be chained.
 */
package com.evnovo.kvs.store.query;

import com.evnovo.kvs.store.Key;

public class Query
{
	public Key ancestor;
	public String kind;
	private Sort sort;
	private Range range;
	
	public Query(String kind)
	{
		this(kind, null);
	}

	public Query(Key ancestor)
	{
		this(null, ancestor);
	}	

	public Query(String kind, Key ancestor)
	{
		this.kind = kind;
		this.ancestor = ancestor;
	}
	
	public Sort get_sort()
	{
		return sort;
	}
    
    public Query addSort(String property_name)
    {
        sort = new Sort(property_name);
        return this;
    }
    
    public Query addSort(String property_name, int sd)
    {
        sort = new Sort(property_name, sd);
        return this;
    }    
    
    public Query addSort(String[] properties_names)
    {
        sort = new Sort(properties_names, SortDirection.ASCENDING);
        return this;
    }
    
    public Query addSort(String[] properties_names, int sd)
    {
        sort = new Sort(properties_names, sd);
        return this;
    }    
    
    public Query addRange(Key from, Range.RangePolicy policy1, Key to, Range.RangePolicy policy2)
    {
        range = new Range(from, policy1, to, policy2);
        return this;
    }
    
    public Query addRange(Key from, Key to)
    {
        range = new Range(from, to);
        return this;
    }    
	
	public Range getRange()
	{
		return range;
	}	
	
	public static class Sort
	{
		public String[] properties_names;
		/**
		 * Holds one of the int codes from SortDirection. Every constructor sets it, so the
		 * ascending default only matters for code that builds a Sort some other way.
		 */
		public int direction = SortDirection.ASCENDING;
		
		public Sort (String property_name)
		{
		    this(property_name, SortDirection.ASCENDING);
		}
		
		public Sort (String property_name, int sd)
		{
		    properties_names = new String[] {property_name};
		    direction = sd;
		}		
		
		public Sort (String[] properties_names, int sd)
		{
		    // The caller's array is stored by reference, so later changes to that array show up in
		    // this sort.
		    this.properties_names = properties_names;
		    direction = sd;
		}		
		
	}
	
	public static class Range
	{
		public static enum RangePolicy {EXCLUSIVE, INCLUSIVE};
		
		public Key from;
		public Key to;
		/**
		 * The four-argument constructor pairs policy1 with from and policy2 with to. The two-key
		 * constructor keeps the defaults, INCLUSIVE for from and EXCLUSIVE for to.
		 */
		public RangePolicy policy1 = RangePolicy.INCLUSIVE;
		public RangePolicy policy2 = RangePolicy.EXCLUSIVE;
		
		public Range(Key from, Key to)
		{
			this.from = from;
			this.to = to;
		}
		
		public Range(Key from, RangePolicy policy1, Key to, RangePolicy policy2)
		{
			this.from = from;
			this.to = to;
			this.policy1 = policy1;
			this.policy2 = policy2;
		}		
	}

}
