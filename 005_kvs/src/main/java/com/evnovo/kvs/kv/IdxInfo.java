/*
 * A read-only view of an index's key and value types, their lengths and its factor.
 */
package com.evnovo.kvs.kv;

public interface IdxInfo {
    public int get_key_type();
    public int get_value_type();
    public int get_key_len();
    public int get_value_len();
    public int get_gactor();
    public void print();
}
