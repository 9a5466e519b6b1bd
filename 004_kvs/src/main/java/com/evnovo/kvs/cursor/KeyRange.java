/*
 * Bounds for a key scan, defaulting to lower inclusive and upper exclusive unless the
 * four-argument constructor sets other policies.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.store.query.RangePolicy;

public class KeyRange {

	public IdxKey lower;
	public IdxKey upper;
	public RangePolicy lowerPolicy = RangePolicy.INCLUSIVE;
	public RangePolicy upperPolicy = RangePolicy.EXCLUSIVE;

	public KeyRange(IdxKey lower, IdxKey upper) {
		this.lower = lower;
		this.upper = upper;
	}

	public KeyRange(IdxKey lower, RangePolicy lowerPolicy, IdxKey upper, RangePolicy upperPolicy) {
		this.lower = lower;
		this.upper = upper;
		this.lowerPolicy = lowerPolicy;
		this.upperPolicy = upperPolicy;
	}
}
