/*
 * Checked exception for datastore failures, built from a message alone or from a message with a
 * cause. The public constants are shared message texts. For instance, chooseIndex in Datastore2
 * passes EX_MSG_TSController_not_found to a QueryException when no index matches a query.
 */
package com.evnovo.kvs.datastore;

public class DataStoreException extends Exception {
    private static final long serialVersionUID = 6482698581566521708L;
    public static final String EX_MSG_TSController_not_found = "TSController_not_found";
    public static final String EX_MSG_Entity_Not_Found = "Entity Not Found";

    public static final String EX_MSG_NO_SUCH_KEY = "no such key";
    public static final String EX_MSG_NO_SUCH_KIND = "no such kind";
    public static final String EX_MSG_NO_SUCH_KEY_KIND = "no such key:kind";

    public static final String EX_MSG_WRONG_KEY_TYPE = "wrong key type";
    public static final String EX_MSG_WRONG_VALUE_TYPE = "wrong value type";

    private static final String EX_MSG_ILLEGAL_STRING = "Illegal String. Valid utf8 string expected."; 
    
    
    public DataStoreException(String msg) {
        super(msg);
    }
    
    public DataStoreException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
