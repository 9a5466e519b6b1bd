/*
 * Holds counters for tree statistics and the cursor they are gathered from; the constructor only
 * stores the cursor.
 */
package com.evnovo.kvs.stats2;

import com.evnovo.kvs.cursor.CursorBase;

import java.io.IOException;

public final class TreeStats
{
	public int nodeCount = 0;
	public int leafCount = 0;
	public int depth = 0;
	public int entryCount = 0;

	CursorBase source;
	public TreeStats(CursorBase source) throws IOException{
		this.source = source;
	}

	/**
	 * Start at the opposite extremes so the first timestamp seen replaces both.
	 */
	long minTimestamp = Long.MAX_VALUE;
	long maxTimestamp = Long.MIN_VALUE;
}
