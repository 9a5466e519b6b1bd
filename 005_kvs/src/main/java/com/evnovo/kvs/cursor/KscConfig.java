package com.evnovo.kvs.cursor;

/**
 * Key entry size of the key set nodes: 32 bytes in stores of version 5, 24 in version 6.
 * Offline's datastore-copy sets it to 32 while it copies a version 5 store; no reader of
 * version 5 nodes is left in this tree, so nothing else reads it.
 */
public final class KscConfig {
	public static int entry_size = 24;
}
