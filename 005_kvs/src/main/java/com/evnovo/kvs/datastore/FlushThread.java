/*
 * Runs one commit-log reset on its own thread. It takes the static Datastore2.flushLock and then
 * the log controller's monitor, so it never overlaps another holder of either lock. A
 * DataStoreException is only printed.
 */
package com.evnovo.kvs.datastore;

import com.evnovo.kvs.block2.CommitFacade;

public final class FlushThread extends Thread {
    Datastore2 datastore;
    
    public boolean running = false;
    
    public FlushThread(Datastore2 datastore) {
        this.datastore = datastore;    
    }
    
    @Override
    public final void run() {

        try {

            synchronized (Datastore2.flushLock) {
                System.out.println("FlushThread, flush");
                CommitFacade rvLog = datastore.rvLog;
                synchronized (rvLog.controller) {
                    rvLog.controller.resetLog();
                }
            }

        } catch (DataStoreException e) {
            e.printStackTrace();
        }
    }
            
}
