/*
 * Thin entry point that routes commits and index lookups through one LogController, holding the
 * controller's monitor so that these calls run one at a time.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.datastore.DataStoreException;
import com.evnovo.kvs.datastore.Datastore2;
import com.evnovo.kvs.ds.index2.TableOperation;
import com.evnovo.kvs.kv.IdxConfig;
import com.evnovo.kvs.kv.KeyValue;
import com.evnovo.kvs.kv.cursor.IndexManager;

import java.io.IOException;

public final class CommitFacade {
    public LogController controller;

    public CommitFacade(Datastore2 datastore) throws DataStoreException {
        controller = new LogController(datastore);
    }

    public final void commit(TableOperation table) throws IOException, DataStoreException {
        // Lock order: the controller first, then syncStore.pages inside commitTree.
        synchronized(controller) {
            controller.commitTree(table);
        }
    }

    /**
     * The parameter named controller hides the field; the static call only delegates to the given
     * IndexManager.
     */
    public final boolean checkIndex(IndexManager controller, IdxConfig entry) throws DataStoreException {
        synchronized(this.controller) {
            return LogController.checkIndex(controller, entry);
        }
    }

    public final KeyValue getKeyValue(IndexManager controller, String name) throws DataStoreException {
        synchronized(this.controller) {
            return LogController.getKeyValue(controller, name);
        }
    }

    /**
     * Unlike the other methods, this read takes no lock.
     */
    public final Long getCachedTs(ByteLongIntKey key) {
        return controller.syncStore.getPointer(key);
    }

}
