/*
 * Numeric codes for key and value types, with the fixed lengths and size limits that IdxConfig and
 * KeyValue check against. Key and value codes share a number for the same kind: int is 3, long is
 * 4, string is 7 and byte array is 8.
 */
package com.evnovo.kvs.kv;

public class KvType {

    public static final int MIN_KEY_LEN = 1;
    public static final int MAX_KEY_LEN = 256;

    public static final int MIN_VALUE_LEN = 0;
    public static final int MAX_VALUE_LEN = 1200;

    public static final int PLEN = 8;
    public static final int MAX_NODE_SIZE = 4096;

    public static final int MIN_FACTOR = 3;
    public static final int MAX_FACTOR = 256;
    public static final int DEFAULT_FACTOR = 30;

    public static final int KEY_INT = 3;
    public static final int KEY_LONG = 4;
    public static final int KEY_STRING = 7;
    public static final int KEY_BYTE_ARRAY = 8;

    public static final int TYPE_VALUE_NONE = 0;
    public static final int VALUE_BYTE = 1;
    public static final int VALUE_SHORT = 2;
    public static final int VALUE_INT = 3;
    public static final int VALUE_LONG = 4;
    public static final int VALUE_FLOAT = 5;
    public static final int VALUE_DOUBLE = 6;
    public static final int VALUE_STRING = 7;
    public static final int VALUE_BYTE_ARRAY = 8;

    /**
     * Indexed by value type code, giving its fixed byte length. The table covers only codes 0 to
     * 6, so string and byte-array values need an explicit length.
     */
    public static final int[] LEN_VALUES = {0,
            1,
            2,
            4,
            8,							/*long*/
            4,                          /*float*/
            8,                          /*double*/			};

    /**
     * Indexed by key type code; only int (3) and long (4) have nonzero lengths. IdxConfig reads
     * this table only for those two types.
     */
    public static final int[] LEN_KEYS = {0,
            0,
            0,
            4,							/*int*/
            8,							/*long*/
            0,
            0			};
}
