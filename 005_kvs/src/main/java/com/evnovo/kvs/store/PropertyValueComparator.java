/*
 * Orders PropertyValues by unwrapping each one to its stored value and handing both to
 * ValueComparator. A null PropertyValue counts as a null value.
 */
package com.evnovo.kvs.store;

import java.io.IOException;
import java.util.Comparator;

public class PropertyValueComparator implements Comparator<PropertyValue> {

	PropertyType types = new PropertyType();
	ValueComparator vcomp = new ValueComparator();

	@Override
	public int compare(PropertyValue p1, PropertyValue p2) {
		
		try {
			Object o1 = null;
			Object o2 = null;
			
			if (p1 != null) {
				o1 = p1.get_value();				
			}
			
			if (p2 != null) {
				o2 = p2.get_value();				
			}
			
			return vcomp.compare(o1 , o2);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return 0;
	}
}
