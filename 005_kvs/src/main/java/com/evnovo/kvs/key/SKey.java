/*
 * String key stored as a String and serialized as UTF-8 bytes through ParcerUtils. The byte
 * constructor decodes with ParcerUtils.bytes_to_string.
 */
package com.evnovo.kvs.key;

import com.evnovo.parcer.ParcerUtils;

public class SKey extends VKey
{
	private String value;

	public SKey(String value){
		this.value = value;
	}

	public SKey(byte[] buff){
		this.value = ParcerUtils.bytes_to_string(buff);
	}

	@Override
	public int get_type(){
		return TYPE_STRING;
	}

	@Override
	public String get_name(){
		return this.value;
	}

	@Override
	public byte[] to_bytes(){
		return ParcerUtils.get_bytes_utf8(this.value);
	}

	@Override
	public String toString(){
		return value.toString();
	}

	@Override
	public SKey copy(){
		return new SKey(this.value);
	}
}
