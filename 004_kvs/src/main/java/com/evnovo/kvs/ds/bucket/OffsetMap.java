/*
 * Plain holder for a public, unsynchronized map from Long keys to Long values.
 */
package com.evnovo.kvs.ds.bucket;

import java.util.HashMap;

public class OffsetMap {

	public HashMap<Long, Long> offsets;
}
