/*
 * Read-only accessors for an index's key and value types, lengths and factor.
 */
package com.evnovo.kvs.kv;

public interface IdxInfo {

    int get_key_type();

    int get_value_type();

    int get_key_len();

    int get_value_len();

    int get_factor();

    void print();


}
