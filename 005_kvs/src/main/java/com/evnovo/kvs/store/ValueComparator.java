/*
 * Compares raw property values; PropertyValueComparator passes its unwrapped values here. Mixed
 * integral and floating values are compared exactly through BigDecimal. Any failure inside the
 * comparison, including an unsupported class, is thrown as a RuntimeException.
 */
package com.evnovo.kvs.store;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Comparator;
import java.util.Date;

public class ValueComparator implements Comparator<Object>{

	PropertyType types = new PropertyType();

	/*
	 * Orders nulls first. Values of the same class are compared directly;
	 * mixed numeric types are compared by value, other mixed types by
	 * their type code. Arrays compare as equal.
	 */

public int compare(Object o1, Object o2) {
	
	if(o1 == null && o2 == null) 
		return 0;
	if(o1 == null) 
		return -1;
	if(o2 == null) 
		return 1;
	
	try {
		
		// The classes must match exactly, so Integer and Long take the mixed-type path even when
		// their values are equal.
		if (o1.getClass().equals(o2.getClass())) {
		}
		else {
			
			int result = compare_diffrent_types(o1, o2);
			if (result == 0) {
				// Breaks ties by type code: Integer 3 against Long 3 gives 3 - 4 = -1, and String
				// "a" against Integer 1 gives 7 - 3 = 4, so strings sort after numbers. A class
				// that PropertyType does not know, such as Date compared with a String, throws
				// here.
				result = PropertyType.get_type(o1) - PropertyType.get_type(o2);
			}
			
			return result;
		}
		
		if (o1 instanceof String) 
			return ((String)o1).compareTo((String)o2);	
			
		
		if (o1 instanceof Integer) 
			return ((Integer)o1).compareTo((Integer)o2);
				
		
		if (o1 instanceof Long) 
			return ((Long)o1).compareTo((Long)o2);
		
		
		if (o1 instanceof Double) 
			return ((Double)o1).compareTo((Double)o2);
				
		
		if (o1 instanceof Float) 
			return ((Float)o1).compareTo((Float)o2);
				
				
		if (o1 instanceof Short) 
			return ((Short)o1).compareTo((Short)o2);				
		
		if (o1 instanceof Byte) 
			return ((Byte)o1).compareTo((Byte)o2);	
		
		// Reached only when both values are Dates, since pairs of different classes returned
		// above.
		if (o1 instanceof Date) 
			return ((Date)o1).compareTo((Date)o2);
		
		if (o1.getClass().isArray()) 
			return 0;
		
		// Caught by the handler below and rethrown wrapped in another RuntimeException.
		throw new RuntimeException("uknown type: " + o1.getClass());
		 
	} catch (Exception e) {
		throw new RuntimeException(e);
	}
}
	
	/* compares integral and floating point values by their numeric value */
	private int compare_diffrent_types(Object o1, Object o2){
		
		Long vl1 = null;
		Long vl2 = null;
		
		if (o1 instanceof Byte) {
			vl1 = ((Byte) o1).longValue(); 
		}

		if (o1 instanceof Short) {
			vl1 = ((Short) o1).longValue();
		}

		if (o1 instanceof Integer) {
			vl1 = ((Integer) o1).longValue();
		}

		if (o1 instanceof Long) {
			vl1 = ((Long) o1).longValue();
		}

		// v2
		if (o2 instanceof Byte) {
			vl2 = ((Byte) o2).longValue(); 
		}

		if (o2 instanceof Short) {
			vl2 = ((Short) o2).longValue();
		}

		if (o2 instanceof Integer) {
			vl2 = ((Integer) o2).longValue();
		}

		if (o2 instanceof Long) {
			vl2 = ((Long) o2).longValue();
		}
		
		if (vl1 != null && vl2 != null) {
			return vl1.compareTo(vl2); // long & long
		}
		
		Double vd1 = null;
		Double vd2 = null;
		
		if (o1 instanceof Float) {
			vd1 = ((Float) o1).doubleValue();
		}

		if (o1 instanceof Double) {
			vd1 = ((Double) o1).doubleValue();
		}
		
		if (o2 instanceof Float) {
			vd2 = ((Float) o2).doubleValue();
		}

		if (o2 instanceof Double) {
			vd2 = ((Double) o2).doubleValue();
		}
		
		if (vd1 != null && vd2 != null) {
			return vd1.compareTo(vd2); // double & double
		}
		
		if (vl1 != null && vd2 != null) {
			
			// UNLIMITED keeps the exact value of each side. Long 9007199254740993 against double
			// 9007199254740992.0 gives 1, and long 2 against 2.0 gives 0, which leaves the type
			// codes to decide.
			return new BigDecimal(vl1.longValue(), MathContext.UNLIMITED).compareTo( new BigDecimal(vd2.doubleValue(), MathContext.UNLIMITED) );
		}
		
		if (vd1 != null && vl2 != null) {
			return new BigDecimal(vd1.doubleValue(), MathContext.UNLIMITED).compareTo( new BigDecimal(vl2.longValue(), MathContext.UNLIMITED) );
		}
		
		
		// Reached when at least one of the values is not a number.
		return 0;
	}

}
