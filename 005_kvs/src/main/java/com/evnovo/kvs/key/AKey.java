/*
 * Base key type: each key reports a numeric type code from the constants below and gives a byte
 * form through to_bytes.
 */
package com.evnovo.kvs.key;

public abstract class AKey
{
	public abstract int get_type();
	public abstract byte[] to_bytes();
	
	public final static int TYPE_NONE = 0;
	public final static int TYPE_INT = 3;
	public final static int TYPE_LONG = 4;
	public final static int TYPE_STRING = 7;
	public final static int TYPE_BYTE_ARRAY = 8;
	public final static int TYPE_IDX = 11;
	public final static int TYPE_VALUE = 12;
}
