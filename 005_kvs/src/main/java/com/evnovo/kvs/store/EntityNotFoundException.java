package com.evnovo.kvs.store;

import com.evnovo.kvs.datastore.DataStoreException;

/** No entity (or no kind) stands under the key asked for. */
public class EntityNotFoundException extends DataStoreException {
    private static final long serialVersionUID = 1L;

    public EntityNotFoundException(String msg) {
        super(msg);
    }

    public EntityNotFoundException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
