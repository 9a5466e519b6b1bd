/*
 * Assigns a numeric type code to each supported value class and lists the byte sizes of the
 * fixed-length codes.
 */
package com.evnovo.kvs.store;

public class PropertyType {

	/**
	 * The order of the codes matters: ValueComparator breaks ties between different classes by
	 * subtracting these codes.
	 */
	public final static int TYPE_NONE = 0x00;
	public final static int TYPE_BYTE = 0x01;			// 1
	public final static int TYPE_SHORT = 0x02;			// 2
	public final static int TYPE_INT = 0x03;			// 4
	public final static int TYPE_LONG = 0x04;			// 8
	public final static int TYPE_FLOAT = 0x05;			// 4
	public final static int TYPE_DOUBLE = 0x06;			// 8
	public final static int TYPE_STRING = 0x07;
	public final static int TYPE_BYTE_ARRAY = 0x08;
	public final static int TYPE_TDATA = 0x09;
	public final static int TYPE_NULL = 0x0A;
	public final static int TYPE_ADDRESS = 0x0B;
	
	/* for fixed length types */
	public static final int[] LEN_TYPES = { // lookup table for size fixed type
	0, 	// TYPE_NONE
		1, 	// TYPE_BYTE
		2, 	// TYPE_SHORT
		4, 	// TYPE_INT
		8, 	// TYPE_LONG
		4, 	// TYPE_FLOAT
		8  // TYPE_DOUBLE
	};
	
	private boolean is_primitive(int type){
		if (type > 0x00 && type < 0x07)
			return true;
		
		return false;
	}
	
	/**
	 * Maps null to TYPE_NULL and every array, whatever its element type, to TYPE_BYTE_ARRAY. It
	 * never returns TYPE_NONE, TYPE_TDATA or TYPE_ADDRESS, and it throws RuntimeException for any
	 * other class, such as Date.
	 */
	public static int get_type(Object o) {
		
		if (o == null)
			return TYPE_NULL;
		
		if (o instanceof Byte) {
			return TYPE_BYTE;
		}

		if (o instanceof Short) {
			return TYPE_SHORT;
		}

		if (o instanceof Integer) {
			return TYPE_INT;
		}
		
		if (o instanceof Long) {
			return TYPE_LONG;
		}

		if (o instanceof Float) {
			return TYPE_FLOAT;
		}
		
		if (o instanceof Double) {
			return TYPE_DOUBLE;
		}
		
		if (o instanceof String) {			
			return TYPE_STRING;			
		}
		
		if (o.getClass().isArray()) {			
			return TYPE_BYTE_ARRAY;			
		}		
		
		throw new RuntimeException("unknown type, o.getClass() :" + o.getClass().getCanonicalName());
	}
}
