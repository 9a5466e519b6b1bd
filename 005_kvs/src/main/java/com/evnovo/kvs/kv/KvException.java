/*
 * Signals a failed key-value index operation as a DataStoreException, so handlers of that type
 * also catch it, optionally with its cause.
 */
package com.evnovo.kvs.kv;

import com.evnovo.kvs.datastore.DataStoreException;

/** A key-value index operation failed. */
public class KvException extends DataStoreException {
    private static final long serialVersionUID = 1L;

    public KvException(String msg) {
        super(msg);
    }

    public KvException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
