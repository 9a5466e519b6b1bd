/*
 * Presents an IndexSettings through the IdxInfo interface, mapping each getter to one settings
 * field: key type to fanout, value type to height, key length to nodeSize, value length to depth,
 * and factor to flags. print writes those fields, plus rootId labelled bucket_id, to standard
 * output.
 */
package com.evnovo.kvs.kv.cursor;

import com.evnovo.kvs.index.IndexSettings;
import com.evnovo.kvs.kv.IdxInfo;

public class IndexDescriptor implements IdxInfo {
	private IndexSettings header;

	public IndexDescriptor(IndexSettings desc) {
		this.header = desc;
	}

	@Override
	public int get_key_type() {
		return header.fanout;
	}

	@Override
	public int get_value_type() {
		return header.height;
	}

	@Override
	public int get_key_len() {
		return header.nodeSize;
	}

	@Override
	public int get_value_len() {
		return header.depth;
	}

	@Override
	public int get_factor() {
		return header.flags;
	}

	@Override
	public void print() {
		System.out.println("bucket_id: " + header.rootId);
		System.out.println("factor: " + header.flags);
		System.out.println("key_type: " + header.fanout);
		System.out.println("key_len: " + header.nodeSize);
		System.out.println("value_type: " + header.height);
		System.out.println("value_len: " + header.depth);
	}

}
