/*
 * Prints the fields of a Query to standard output, one labelled line each, with the array fields
 * shown through Arrays.toString.
 */
package com.evnovo.kvs.store.print;

import com.evnovo.kvs.store.query.Query;

import java.util.Arrays;

public class PrintQuery {
	
	public static void print(Query q) {
		// With no ancestor the first line starts with the text null, e.g. a query of kind Item
		// prints null:Item.
		String apath = null;
		if(q.ancestor != null){
			apath = q.ancestor.get_path();
		}
		
		String  info = apath+":"+q.kind;
		System.out.println(info);
		
		System.out.println("properties_names: " + Arrays.toString(q.property_name));
		System.out.println("sorts: " + Arrays.toString( q.sort_direction ));
		System.out.println("from: " + Arrays.toString( q.from_property ));
        System.out.println("to: " + Arrays.toString( q.to_property ));
       
        System.out.println("from name_id: " + q.from_id);
        System.out.println("to name_id: " + q.to_id);
      
        System.out.println("policy1: " + q.policy1);
        System.out.println("policy2: " + q.policy2);
        System.out.println("scan_direction: " + q.scan_direction);
        
	}
	
}
