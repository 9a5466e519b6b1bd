package com.evnovo.kvs.datastore;

/** A query could not be prepared or run. */
public class QueryException extends DataStoreException {
    private static final long serialVersionUID = 1L;

    public QueryException(String msg) {
        super(msg);
    }

    public QueryException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
