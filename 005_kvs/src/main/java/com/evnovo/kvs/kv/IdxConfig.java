/*
 * Holds the settings for one index: its name, key and value type codes from KvType, their byte
 * lengths, the node factor and a bucket id. The constructor fills in the lengths that the type
 * alone fixes. The chained setters supply the lengths for string and byte-array types, and they
 * reject any other type.
 */
package com.evnovo.kvs.kv;

public class IdxConfig {

    public String index_name;
    public int key_type;
    public int key_len;

    public int value_type;
    /**
     * -1 marks a value length that the constructor could not derive from the value type.
     */
    public int value_len = -1;

    public int factor = 30;
    public long bucket_id = 2L;

    public IdxConfig(String index_name, int key_type, int value_type){
        this.index_name = index_name;
        this.key_type = key_type;
        this.value_type = value_type;

        // Int and long keys take their length from LEN_KEYS, so KEY_INT (3) gives 4 bytes and
        // KEY_LONG (4) gives 8; string and byte-array keys keep key_len at 0 until set_key_len is
        // called.
        if(key_type ==  KvType.KEY_INT) key_len = KvType.LEN_KEYS[key_type];
        if(key_type ==  KvType.KEY_LONG) key_len = KvType.LEN_KEYS[key_type];
        // Codes 0 to 6 fall inside LEN_VALUES, so VALUE_DOUBLE (6) gives 8; VALUE_STRING (7) and
        // VALUE_BYTE_ARRAY (8) lie past its end and keep -1.
        if(value_type < KvType.LEN_VALUES.length) value_len = KvType.LEN_VALUES[value_type];
    }

    public IdxConfig set_key_len(int key_len){
        boolean prop = (key_type == KvType.KEY_STRING || key_type == KvType.KEY_BYTE_ARRAY);
        if(!prop) throw new RuntimeException("set key_len only for key type string or array");
        this.key_len = key_len;
        return this;
    }

    public IdxConfig set_value_len(int value_len){
        boolean prop = (value_type == KvType.VALUE_STRING || value_type == KvType.VALUE_BYTE_ARRAY);
        if(!prop) throw new RuntimeException("set value_len only for value type string or array");
        this.value_len = value_len;
        return this;
    }

    public IdxConfig set_factor(int factor){
        this.factor = factor;
        return this;
    }

    private IdxConfig set_bucket_id(long bucket_id){
        this.bucket_id = bucket_id;
        return this;
    }

    public void print(){
        System.out.println("pring idx cfg");
        System.out.println("index_name: "+index_name);
        System.out.println("factor: "+factor);
        System.out.println("key_type: "+key_type);
        System.out.println("key_len: "+key_len);
        System.out.println("value_type: "+value_type);
        System.out.println("value_len: "+value_len);
    }
}
