/*
 * Exposes a PropertyDef through the IdxInfo getters, mapping each getter onto a differently named
 * field.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.index.PropertyDef;
import com.evnovo.kvs.kv.IdxInfo;

public final class IdxInfoAdapter implements IdxInfo {

	private PropertyDef meta;

	public IdxInfoAdapter(PropertyDef meta) {
		this.meta = meta;
	}

	@Override
	public final int get_key_type() {
		// Key type is read from order, value type from count, key length from limit, value length
		// from height, and get_gactor from slot.
		return meta.order;
	}

	@Override
	public final int get_value_type() {
		return meta.count;
	}

	@Override
	public final int get_key_len() {
		return meta.limit;
	}

	@Override
	public final int get_value_len() {
		return meta.height;
	}

	@Override
	public final int get_gactor() {
		return meta.slot;
	}

	@Override
	public final void print() {

		// Only the first entry of meta.names is printed, and rootId is shown as the bucket id.
		System.out.println("idx_name: " + meta.names[0]);

		System.out.println("bucket_id: " + meta.rootId);

		System.out.println("factor: " + meta.slot);

		System.out.println("key_type: " + meta.order);
		System.out.println("key_len: " + meta.limit);

		System.out.println("value_type: " + meta.count);
		System.out.println("value_len: " + meta.height);
	}
}
