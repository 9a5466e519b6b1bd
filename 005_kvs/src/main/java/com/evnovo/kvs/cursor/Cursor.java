/*
 * Iteration contract for cursors: test for more, take the next key, report the source index.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.key.AKey;

public abstract class Cursor {
	public abstract boolean hasNext();
	public abstract AKey next();
	public abstract IndexCursor getIndex();
}
