/*
 * Turns a Query into scan bounds. The constructor copies the query, checks that the name, sort and
 * range arrays have matching lengths, folds the sort directions into the perm bitmask, and swaps
 * the from and to ends for a reverse scan. It then builds an IdxKey for each end, filling any
 * unset id, ancestor path or kind with RangeValue MIN or MAX, and wraps the keys in a KeyRange.
 * scanRange stays null when neither end is given.
 */
package com.evnovo.kvs.datastore;

import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.cursor.KeyRange;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.PropertyValue;
import com.evnovo.kvs.store.query.Query;
import com.evnovo.kvs.store.query.RangePolicy;
import com.evnovo.kvs.store.query.RangeValue;

public class QueryPlan {
	public Key ancestor;
	public String kind;
	public Object fromId;
	public Object toId;
	private Object[] fromProperty;
	private Object[] toProperty;
	public KeyRange scanRange;
	/**
	 * By default the range is half-open, including the from end and excluding the to end, unless
	 * the query sets its own policies.
	 */
	public RangePolicy fromPolicy = RangePolicy.INCLUSIVE;
	public RangePolicy toPolicy = RangePolicy.EXCLUSIVE;
	int[] sortDirections;
	public String[] propertyNames;
	public int perm = 0;
	int scanDirection = 0;

	public QueryPlan(final Query q) {
		this.ancestor = q.ancestor;
		this.kind = q.kind;
		this.fromId = q.from_id;
		this.toId = q.to_id;
		this.fromProperty = q.from_property;
		this.toProperty = q.to_property;
		this.propertyNames = q.property_name;
		this.sortDirections = q.sort_direction;
		if (q.policy1 != null)
			this.fromPolicy = q.policy1;
		if (q.policy2 != null)
			this.toPolicy = q.policy2;
		this.scanDirection = q.scan_direction;
		// The length checks run only when property names are given, and then sort_direction must
		// be non-null. Without property names, perm stays 0.
		if (q.property_name != null) {
			if (q.property_name.length != this.sortDirections.length)
				throw new RuntimeException("query.properties_names.length != sorts.length");
			if (q.from_property != null && this.sortDirections.length != q.from_property.length)
				throw new RuntimeException("sorts.size() != query.range.from.length");

			if (q.to_property != null && this.sortDirections.length != q.to_property.length)
				throw new RuntimeException("sorts.size() != query.range.from.length");

			this.perm = computePerm();
		}
		// The swap happens before the keys are built, so the builders and default helpers see
		// swapped values. Example: a reverse scan with default policies starts at the query's to
		// value, now exclusive, and ends at its from value, now inclusive.
		if (q.scan_direction == 1) {
			RangePolicy p = this.fromPolicy;
			this.fromPolicy = this.toPolicy;
			this.toPolicy = p;
			Object ctm = this.fromId;
			this.fromId = this.toId;
			this.toId = ctm;
			Object[] pro = this.fromProperty;
			this.fromProperty = this.toProperty;
			this.toProperty = pro;
		}
		IdxKey fromKey = buildFromKey();
		IdxKey toKey = buildToKey();
		if (fromKey != null || toKey != null) {
			scanRange = new KeyRange(fromKey, this.fromPolicy, toKey, this.toPolicy);
		}
	}

	/**
	 * Returns null when this end has neither an id nor property values. Otherwise each missing id,
	 * path or kind comes from defaultFromValue.
	 */
	public IdxKey buildFromKey() {
		if (this.fromProperty == null && this.fromId == null)
			return null;
		Object name_id = null;
		if (this.fromId != null)
			name_id = this.fromId;
		else
			name_id = defaultFromValue();
		Object path = null;
		if (this.ancestor != null)
			path = this.ancestor.get_path();
		else
			path = defaultFromValue();
		Object kind = null;
		if (this.kind != null)
			kind = this.kind;
		else
			kind = defaultFromValue();
		IdxKey rkey = new IdxKey(name_id, kind, path);
		PropertyValue[] pvs = null;
		if (this.fromProperty != null) {
			int size = this.fromProperty.length;
			pvs = new PropertyValue[size];
			for (int i = 0; i < size; i++) {
				pvs[i] = new PropertyValue(this.fromProperty[i]);
			}
		}
		rkey.pv = pvs;
		return rkey;
	}

	/**
	 * A forward scan (0) gives MIN when inclusive and MAX when exclusive; a reverse scan (1) does
	 * the opposite. Any other direction gives null.
	 */
	private Object defaultFromValue() {
		int dir = getScanDirection();
		RangePolicy p1 = this.fromPolicy;
		if (dir == 0 && p1 == RangePolicy.EXCLUSIVE) {
			return RangeValue.MAX;
		}
		if (dir == 1 && p1 == RangePolicy.EXCLUSIVE) {
			return RangeValue.MIN;
		}
		if (dir == 0 && p1 == RangePolicy.INCLUSIVE) {
			return RangeValue.MIN;
		}
		if (dir == 1 && p1 == RangePolicy.INCLUSIVE) {
			return RangeValue.MAX;
		} else
			return null;
	}

	/**
	 * Mirrors defaultFromValue for the to end: a forward scan gives MAX when inclusive and MIN
	 * when exclusive, and a reverse scan does the opposite.
	 */
	private Object defaultToValue() {
		int dir = getScanDirection();
		RangePolicy p1 = this.toPolicy;
		if (dir == 0 && p1 == RangePolicy.EXCLUSIVE) {
			return RangeValue.MIN;
		}
		if (dir == 1 && p1 == RangePolicy.EXCLUSIVE) {
			return RangeValue.MAX;
		}
		if (dir == 0 && p1 == RangePolicy.INCLUSIVE) {
			return RangeValue.MAX;
		}
		if (dir == 1 && p1 == RangePolicy.INCLUSIVE) {
			return RangeValue.MIN;
		} else
			return null;
	}

	public IdxKey buildToKey() {
			if (this.toProperty == null && this.toId == null)
				return null;
			Object name_id = null;
			if (this.toId != null)
				name_id = this.toId;
			else
				name_id = defaultToValue();
			Object path = null;
			if (this.ancestor != null)
				path = this.ancestor.get_path();
			else
				path = defaultToValue();
			Object kind = null;
			if (this.kind != null)
				kind = this.kind;
			else
				kind = defaultToValue();
			IdxKey rkey = new IdxKey(name_id, kind, path);
			PropertyValue[] pvs = null;
			if (this.toProperty != null) {
				int size = this.toProperty.length;
				pvs = new PropertyValue[size];
				for (int i = 0; i < size; i++) {
					pvs[i] = new PropertyValue(this.toProperty[i]);
				}
			}
			rkey.pv = pvs;
			return rkey;
	}

	public int getScanDirection() {
		return scanDirection;
	}

	private int computePerm() {
		return computeSortPerm(sortDirections);
	}

	/**
	 * XORs each direction shifted left by its index. {1, 0, 1} gives 1 ^ 0 ^ 4 = 5, binary 101.
	 * Values of 0 and 1 never collide, but {2, 1} gives 2 ^ 2 = 0.
	 */
	public static int computeSortPerm(int[] radius) {
		int perm = 0;
		for (int i = 0; i < radius.length; i++) {
			int bit = radius[i] << i;
			perm = perm ^ bit;
		}
		return perm;
	}

	@SuppressWarnings("unused")
	private static int computeSortPermParity(int[] radius) {
		int perm = 0;
		for (int i = 0; i < radius.length; i++) {
			int bit = radius[i] << i;
			perm = perm ^ bit;
		}
		if ((perm & 1) == 1)
			perm = maskBits(perm, radius.length);
		return perm;
	}

	private static int bitwiseNot(int i) {
		return ~i;
	}

	/**
	 * Inverts the low size bits of perm and clears the rest: perm 5 with size 3 gives ~5 & 7 = 2,
	 * binary 010.
	 */
	public static int maskBits(int perm, int size) {
		return bitwiseNot(perm) & ((1 << size) - 1);
	}

	public void printQuery() {
		String path = null;
		if (this.ancestor != null)
			path = this.ancestor.get_path();
		System.out.println(path + ":" + kind);
		System.out.println("from_name_id: " + this.fromId);
		System.out.println("to_name_id: " + this.toId);
		if (this.sortDirections != null) {
			for (int i = 0; i < this.sortDirections.length; i++) {
				System.out.println("direction: " + sortDirections[i]);
			}
		}
		System.out.println("perm: " + this.perm + ", " + Integer.toBinaryString(this.perm));
	}
}
