/*
 * Pairs a key with its raw value bytes and decodes those bytes on demand with the same codecs and
 * bit conversions that KeyValue's getters use. The caller picks the getter that matches the
 * index's value type.
 */
package com.evnovo.kvs.kv;

import com.evnovo.kvs.codec.BigEndianCodec;
import com.evnovo.kvs.codec.StringCodec;
import com.evnovo.kvs.key.AKey;

public class KvPair {

    private AKey key;
    private byte[] value;

    /**
     * Leaves key and value null; get_key, get_bytes and each typed getter then return null.
     */
    public KvPair(){

    }

    public KvPair(AKey key, byte[] value) {
        this.key = key;
        this.value = value;
    }

    public AKey get_key() {
        return this.key;
    }


    public Byte get_byte() {
        if (value == null) return null;
        return value[0];
    }

    public Short get_short() {
        if (value == null) return null;

        return BigEndianCodec.decodeShort(value);
    }

    public Integer get_int() {
        if (value == null) return null;

        return BigEndianCodec.decodeInt(value);

    }

    public Float get_float() {
        if (value == null) return null;

        return Float.intBitsToFloat(BigEndianCodec.decodeInt(value));
    }

    public Long get_long() {
        if (value == null) return null;
        return BigEndianCodec.decodeLong(value);

    }

    public Double get_double() {
        if (value == null) return null;
        return Double.longBitsToDouble(BigEndianCodec.decodeLong(value));
    }

    public String get_string() {
        if (value == null) return null;

        return StringCodec.readNullTerminated(value);


    }


    /**
     * Returns the stored array itself, so changes to it change this pair.
     */
    public byte[] get_bytes() {
        return this.value;
    }

}
