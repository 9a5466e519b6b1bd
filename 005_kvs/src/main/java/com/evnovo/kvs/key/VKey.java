/*
 * Value-key base that adds get_name and copy; its get_type returns TYPE_VALUE unless a subclass
 * overrides it.
 */
package com.evnovo.kvs.key;

public abstract class VKey extends AKey
{
	@Override
	public int get_type(){
		return TYPE_VALUE;
	}
	public abstract byte[] to_bytes();
	public abstract Object get_name();
	public abstract VKey copy();
}
