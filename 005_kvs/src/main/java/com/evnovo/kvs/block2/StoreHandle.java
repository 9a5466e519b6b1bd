/*
 * Holds references to one PageStore's log indexes and redo log.
 */
package com.evnovo.kvs.block2;

import java.io.IOException;

public final class StoreHandle {

	private LogIndexes index;
	private RedoLog log;


	public StoreHandle(PageStore pages) throws IOException {
		this.index = pages.index;
		this.log = pages.log;
	}

}
