/*
 * Index key that holds value offsets or property values, and an entity pointer that defaults to
 * -1. Only ptr_entity is written by to_bytes, so a key built without a pointer serializes as -1.
 */
package com.evnovo.kvs.key;

import com.evnovo.parcer.ByteParser;
import com.evnovo.kvs.store.PropertyValue;
import com.evnovo.kvs.store.ValueOffset;

public class IdxKey extends AKey
{
	public static final int IDX_NAME_ID = 0;
	public static final int IDX_KIND = 1;
	public static final int IDX_ANCESTOR = 2;

	public ValueOffset[] vo = null;
	public PropertyValue[] pv = null;
	public long ptr_entity = -1;

	public IdxKey(ValueOffset[] vo){
		this.vo = vo;
	}

	public IdxKey(PropertyValue[] pv){
		this.pv = pv;
	}

	public IdxKey(long k){
		this.ptr_entity = k;
	}

	public IdxKey(ValueOffset[] vo, long k){
		this.ptr_entity = k;
		this.vo = vo;
	}

	public int get_type(){
		return TYPE_IDX;
	}
	
	/**
	 * Throws, as does toString, so these keys cannot be used in hash-based collections or in
	 * string concatenation.
	 */
	@Override
	public boolean equals(Object obj){
		throw new RuntimeException("dont use");
	}

	/**
	 * These getters read vo at indexes 0, 1 and 2, so vo must be set with at least three entries.
	 */
	public ValueOffset get_name_id(){
		return this.vo[IdxKey.IDX_NAME_ID];
	}

	public ValueOffset get_kind(){
		return this.vo[IdxKey.IDX_KIND];
	}
	

	public ValueOffset get_ancestor(){
		return this.vo[IdxKey.IDX_ANCESTOR];
	}

	public byte[] to_bytes(){
		byte[] ptr_bytes = ByteParser.long_to_bytes(this.ptr_entity);
		return ptr_bytes;
	}

	@Override
	public String toString(){
		throw new RuntimeException("dont use");
	}
}
