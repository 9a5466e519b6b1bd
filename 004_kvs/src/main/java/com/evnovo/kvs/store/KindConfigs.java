/*
 * Abstract store of declared indexes per kind, with nested types that describe an index as a kind
 * plus an ordered list of property groups, each group pairing property names with sort directions.
 * Subclasses decide how add_declared_index and get_declared_index keep and look up the indexes.
 */
package com.evnovo.kvs.store;

import com.evnovo.kvs.datastore.QueryPlan;

import java.util.Arrays;

public abstract class KindConfigs {



	public abstract DeclaredIndex get_declared_index(String kind);




	public abstract void add_declared_index(DeclaredIndex declared_index);







	public static class DeclaredIndexProperty {
		
		
		/**
		 * Parallel arrays: sort_direction[i] applies to property_name[i].
		 */
		public String[] property_name;
		public int[] sort_direction;
		
		
		
		public int declared=DIP_DECLARED;
		
		
		
		
		public static final int ASCENDING=0;
		
		public static final int DESCENDING=1;
		
		
		
		
		public static final int DIP_DECLARED=1;
		public static final int DIP_ADDED=2;
		
		
		
	
		/**
		 * All directions default to 0, ASCENDING.
		 */
		public DeclaredIndexProperty(String[] property_name){
			this.property_name=property_name;		
			this.sort_direction=new int[property_name.length];
		}
		
		
		/**
		 * The two lengths must match or construction fails.
		 */
		public DeclaredIndexProperty(String[] property_name, int[] sort_direction){
			
			if(property_name.length != sort_direction.length){
				throw new RuntimeException("properties.length != sorts.length");
			}
		
			this.property_name=property_name;		
			this.sort_direction=sort_direction;	
			
		}
		
		
		
		public int perm(){
			return QueryPlan.computeSortPerm(sort_direction);
		}

	}
	
	
	
	
	
	public static class DeclaredIndex {
		
		public String kind;
		
		private boolean ancestor=true;
		
		public boolean auto;
						
		public DeclaredIndexProperty[] properties;
		
		

		
		
		/**
		 * Dumps the fields to stdout; each property group prints its names, perm() in binary and
		 * its declared flag.
		 */
		public void print(){
			System.out.println("kind: "+kind);
			System.out.println("ancestor: "+ancestor);

			System.out.println("auto: "+auto);
		
			if(properties!=null){
				System.out.println("properties.length: "+properties.length);
				for(int i=0; i<properties.length; i++){
					DeclaredIndexProperty dip=properties[i];
					System.out.println("\t"+Arrays.toString(dip.property_name)+"\t "+Integer.toBinaryString(dip.perm())+"\t "+dip.declared	);
				}
			}
			
		}
		
	}



}
