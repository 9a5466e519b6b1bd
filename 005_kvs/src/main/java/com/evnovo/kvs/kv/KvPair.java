/*
 * Pairs a key with its raw value bytes, which the typed getters decode on demand. The getters use
 * the same ByteParser and ParcerUtils encodings as KeyValue's inserts, so the caller must pick the
 * getter that matches the index's value type. Each decoding getter returns null when no value is
 * held.
 */
package com.evnovo.kvs.kv;

import com.evnovo.kvs.key.AKey;
import com.evnovo.parcer.ByteParser;
import com.evnovo.parcer.ParcerUtils;

public class KvPair {
	private AKey key;
	private byte[] value;

	public KvPair(){

	}

	public KvPair(AKey key, byte[] value){
		this.key = key;
		this.value = value;
	}
	
	public AKey get_key(){
		return this.key;
	}
	
	public Byte get_byte(){
		if(value == null) return null;
		// Only the first byte is read.
		return value[0];
	}

	public Short get_short(){
		if (value == null) return null;
		return ByteParser.bytes_to_short(value);
	}

	public Integer get_int(){
		if(value == null) return null;
		return ByteParser.bytes_to_int(value);
	}

    public Float get_float(){
        if(value == null) return null;
        return Float.intBitsToFloat(ByteParser.bytes_to_int(value));
    }

	public Long get_long(){
		if(value == null) return null;
		return ByteParser.bytes_to_long(value);
	}

    public Double get_double(){
        if(value == null) return null;
        return Double.longBitsToDouble(ByteParser.bytes_to_long(value));
    }

	public String get_string(){
		if(value == null) return null;
		return ParcerUtils.bytes_to_string(value);
	}

	/**
	 * Returns the held array itself, or null, without decoding.
	 */
	public byte[] get_bytes(){
		return value;
	}
}
