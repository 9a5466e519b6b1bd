/*
 * Index key that carries a name id, kind and ancestor triple, an array of property values, or an
 * entity pointer, depending on the constructor used. Only ptr_entity reaches the byte form, as a
 * big-endian long, and it stays -1 unless a constructor sets it. toString and equals always throw,
 * so these keys must never be printed or compared with equals.
 */
package com.evnovo.kvs.key;

import com.evnovo.kvs.codec.BigEndianCodec;
import com.evnovo.kvs.store.PropertyValue;

public class IdxKey extends AKey {

	private static final int IDX_NAME_ID = 0;
	private static final int IDX_KIND = 1;
	private static final int IDX_ANCESTOR = 2;

	public Object name_id;
	public Object kind;
	public Object ancestor;
	public PropertyValue[] pv = null;
	public long ptr_entity = -1;

	private IdxKey(Object name_id, String kind, String ancestors) {
		super();
		this.name_id = name_id;
		this.kind = kind;
		this.ancestor = ancestors;
	}

	public IdxKey(Object name_id, Object kind, Object ancestors) {
		super();
		this.name_id = name_id;
		this.kind = kind;
		this.ancestor = ancestors;
	}

	public IdxKey(PropertyValue[] pv) {
		super();
		this.pv = pv;
	}

	public IdxKey(long k) {
		this.ptr_entity = k;
	}

	public IdxKey(Object name_id, String kind, String ancestors, long k) {
		super();
		this.ptr_entity = k;
		this.name_id = name_id;
		this.kind = kind;
		this.ancestor = ancestors;
	}

	public int get_type() {
		return TYPE_IDX;
	}

	public Object get_name_id() {
		return name_id;
	}

	public byte[] to_bytes() {
		return BigEndianCodec.encodeLong(this.ptr_entity);
	}

	public String toString() {
		throw new RuntimeException("dont use");
	}

	@Override
	public boolean equals(Object arg0) {
		throw new RuntimeException("dont use");
	}

}
