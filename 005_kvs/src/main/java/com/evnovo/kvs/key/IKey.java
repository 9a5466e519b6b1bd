/*
 * Integer key serialized through ByteParser.int_to_bytes; copy makes a new boxed value.
 */
package com.evnovo.kvs.key;

import com.evnovo.parcer.ByteParser;

public class IKey extends VKey
{
	private Integer value;

	public IKey(Integer value){
		this.value = value;
	}

	@Override
	public int get_type(){
		return TYPE_INT;
	}

	@Override
	public Integer get_name(){
		return this.value;
	}

	@Override
	public byte[] to_bytes(){
		return ByteParser.int_to_bytes(this.value);
	}

	@Override
	public String toString(){
		return value.toString();
	}

	@Override
	public IKey copy(){
		return new IKey(new Integer(this.value));
	}
}
