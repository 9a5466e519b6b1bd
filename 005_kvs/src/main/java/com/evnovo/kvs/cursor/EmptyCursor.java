/*
 * A cursor over nothing: hasNext is always false, and next and getIndex return null.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.key.AKey;

public final class EmptyCursor extends Cursor {

	@Override
	public boolean hasNext() {
		return false;
	}

	@Override
	public AKey next() {
		return null;
	}

	@Override
	public IndexCursor getIndex() {
		return null;
	}
}
