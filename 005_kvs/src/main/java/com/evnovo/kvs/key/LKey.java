/*
 * Long key serialized through ByteParser.long_to_bytes; copy makes a new boxed value.
 */
package com.evnovo.kvs.key;

import com.evnovo.parcer.ByteParser;

public class LKey extends VKey
{
	private Long value;

	public LKey(Long value){
		this.value = value;
	}

	@Override
	public int get_type(){
		return TYPE_LONG;
	}

	@Override
	public Long get_name(){
		return this.value;
	}

	@Override
	public byte[] to_bytes(){
		return ByteParser.long_to_bytes(this.value);
	}

	@Override
	public String toString(){
		return value.toString();
	}

	@Override
	public LKey copy(){
		return new LKey(new Long(this.value));
	}
}
