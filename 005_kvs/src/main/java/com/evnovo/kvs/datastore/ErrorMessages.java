/*
 * Static table of messages indexed by code. Only codes 0 to 2 are filled, so 3 to 19 return null
 * and other codes throw.
 */
package com.evnovo.kvs.datastore;

public final class ErrorMessages {
    public static String[] messages = new String[20];
    static {
        messages[0] = "Sucsess";
        messages[1] = "Transaction failed. Data Changed.";
        messages[2] = "Transation failed. Log flushed.";
    }

    public static String get_message(int id) {
        return messages[id];
    }
}
