/*
 * Orders property values for index keys. MinValue and MaxValue sentinels sort before and after
 * everything else, and null sorts before any non-null value. Values of the same class use their
 * natural order. Values of different classes compare numerically when both are numbers, and
 * otherwise by their PropertyType type code. Any exception raised while comparing is rethrown
 * wrapped in a RuntimeException.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.store.PropertyType;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Comparator;
import java.util.Date;

public class KeyComparator2 implements Comparator<Object> {

	
	
	/**
	 * Sentinel that compare places below every value except another MinValue.
	 */
	public static class MinValue {
		@Override
		public String toString() {
			return "MinValue";
		}
	}
	

	/**
	 * Sentinel that compare places above every value except another MaxValue.
	 */
	public static class MaxValue {
		@Override
		public String toString() {
			return "MaxValue";
		}
	}
	
	@Override
	public int compare(Object arg0, Object arg1) {

		try {
			
		int res1 = 0;
		int res2 = 0;
		if (arg0 instanceof MinValue) {
			res1 = -1;
		}
		if (arg1 instanceof MinValue) {
			res2 = -1;
		}
		if (arg0 instanceof MaxValue) {
			res1 = +1;
		}
		if (arg1 instanceof MaxValue) {
			res2 = +1;
		}

		// Each side scores -1 for MinValue, +1 for MaxValue and 0 otherwise. MinValue against 5
		// gives -1 - 0 = -1, MinValue against MaxValue gives -2, and two equal sentinels give 0.
		if (res1 != 0 || res2 != 0) {
			return res1 - res2;
		}

		if (arg0 == null && arg1 == null) {
			return 0;
		} else if (arg0 == null) {
			return -1;
		} else if (arg1 == null) {
			return 1;
		}

		int tpRes = 0;
		// For different classes, Integer 3 against Double 2.5 compares numerically and gives 1.
		// Integer 5 against Long 5 is numerically equal, so the order falls back to the difference
		// of their type codes.
		if (!(arg0.getClass().equals(arg1.getClass()))) {

			// check if its a numerical value
			int res = compareNumeric(arg0, arg1);
			if (res == 0) {
				// if not compare basing on type

				int type1 = PropertyType.get_type(arg0);
				int type2 = PropertyType.get_type(arg1);
				tpRes = type1 - type2;
			} else {
				return res;
			}
		} else {

			// For the same class, String, Date and each listed boxed type use their own compareTo;
			// any class not listed throws.
			if (arg0 instanceof String) {
				return ((String) arg0).compareTo((String) arg1);
			} else if (arg0 instanceof Integer) {
				Integer i0 = (Integer) arg0;
				Integer i1 = (Integer) arg1;
				return i0.compareTo(i1);
			} else if (arg0 instanceof Long) {
				Long i0 = (Long) arg0;
				Long i1 = (Long) arg1;
				return i0.compareTo(i1);
			} else if (arg0 instanceof Double) {
				Double i0 = (Double) arg0;
				Double i1 = (Double) arg1;
				return i0.compareTo(i1);
			} else if (arg0 instanceof Float) {
				Float i0 = (Float) arg0;
				Float i1 = (Float) arg1;
				return i0.compareTo(i1);
			} else if (arg0 instanceof Short) {
				Short i0 = (Short) arg0;
				Short i1 = (Short) arg1;
				return i0.compareTo(i1);
			} else if (arg0 instanceof Byte) {
				Byte i0 = (Byte) arg0;
				Byte i1 = (Byte) arg1;
				return i0.compareTo(i1);
			} else if (arg0 instanceof Date) {
				Date i0 = (Date) arg0;
				Date i1 = (Date) arg1;
				return i0.compareTo(i1);
			}

			else if (arg0.getClass().isArray()) {
				byte[] buff1 = (byte[]) arg0;
				byte[] buff2 = (byte[]) arg1;
				int res = 0;
				return res;
			} else {
				throw new RuntimeException("uknown type: " + arg0.getClass());
			}

		}

		return tpRes;
		
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns 0 both when the values are numerically equal and when either is not a number, and
	 * compare then orders by type codes.
	 */
	private int compareNumeric(Object arg0, Object arg1) {
		// check if ints
		Long tmp1 = null;
		Long tmp2 = null;

		// Byte, Short, Integer and Long widen to Long so that any two of them compare exactly.
		if (arg0 instanceof Byte)
			tmp1 = ((Byte) arg0).longValue();
		if (arg0 instanceof Short)
			tmp1 = ((Short) arg0).longValue();
		if (arg0 instanceof Integer)
			tmp1 = ((Integer) arg0).longValue();
		if (arg0 instanceof Long)
			tmp1 = ((Long) arg0).longValue();

		if (arg1 instanceof Byte)
			tmp2 = ((Byte) arg1).longValue();
		if (arg1 instanceof Short)
			tmp2 = ((Short) arg1).longValue();
		if (arg1 instanceof Integer)
			tmp2 = ((Integer) arg1).longValue();
		if (arg1 instanceof Long)
			tmp2 = ((Long) arg1).longValue();

		if (tmp1 != null && tmp2 != null) {
			return tmp1.compareTo(tmp2);
		}

		Double tmpD1 = null;
		Double tmpD2 = null;

		if (arg0 instanceof Float)
			tmpD1 = ((Float) arg0).doubleValue();
		if (arg0 instanceof Double)
			tmpD1 = ((Double) arg0).doubleValue();

		if (arg1 instanceof Float)
			tmpD2 = ((Float) arg1).doubleValue();
		if (arg1 instanceof Double)
			tmpD2 = ((Double) arg1).doubleValue();

		if (tmpD1 != null && tmpD2 != null) {
			return tmpD1.compareTo(tmpD2);
		} else if (tmp1 != null && tmpD2 != null) {
			return new BigDecimal(tmp1.longValue(), MathContext.UNLIMITED).compareTo(new BigDecimal(tmpD2
					.doubleValue(), MathContext.UNLIMITED));
		} else if (tmpD1 != null && tmp2 != null) {
			return new BigDecimal(tmpD1.doubleValue(), MathContext.UNLIMITED).compareTo(new BigDecimal(tmp2
					.longValue(), MathContext.UNLIMITED));
		}

		return 0;
	}

}
