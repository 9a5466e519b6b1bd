/*
 * Turns a raw storage block into a tree node, chosen by the block's type code. The codes give two
 * branch forms, an index leaf with prev and next links, and a leaf page that also carries
 * fixed-size values. Keys are decoded by the tree's config order code and fixed key size
 * config.limit, and values by config.height. Branch data starts after a 24-byte header, leaf data
 * after 32 bytes. Any other type code is an error.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.block.Block;
import com.evnovo.kvs.block.DataBlock;
import com.evnovo.kvs.block.IndexBlock;
import com.evnovo.kvs.block.ListBlock;
import com.evnovo.kvs.block.RangeBlock;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.BAKey;
import com.evnovo.kvs.key.IKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.key.LKey;
import com.evnovo.kvs.key.SKey;
import com.evnovo.kvs.page.BranchNode;
import com.evnovo.kvs.page.LeafNode;
import com.evnovo.kvs.page.LeafPage;
import com.evnovo.kvs.page.Node2;
import com.evnovo.kvs.page.WideBranchNode;
import com.evnovo.parcer.TDataParcer;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class NodeReader {
	private BTree bucket;
	/**
	 * Branch keys begin at this byte offset; leaf blocks use 32 instead.
	 */
	public static int headerSize = 24;
	
	public NodeReader(BTree bucket) {
		this.bucket = bucket;
	}
	
	public final Node2 createNode(Block b) {
		Node2 node = null;
		
		// For type 50 the child pointers follow the keys at 8 bytes per key, whatever the key
		// kind.
		if (b.type == 50) {
			DataBlock blk = (DataBlock)b;
			BranchNode nd = new BranchNode(bucket);
			TDataParcer reader = TDataParcer.create_reader(b.data);
			reader.set_mark(headerSize);
			nd.keys = readKeys(reader, blk.count);
			reader.set_mark(headerSize + blk.count*8);
			nd.children = readPointers(reader, blk.count);
			node = nd; 
		} else if (b.type == 51) {
			IndexBlock blk = (IndexBlock)b;
			BranchNode nd = new WideBranchNode(bucket);
			TDataParcer reader = TDataParcer.create_reader(b.data);
			reader.set_mark(headerSize);
			nd.keys = readKeys(reader, blk.count);
			// Type 51 places its pointers after count keys of config.limit bytes each: 10 keys of
			// 16 bytes put them at 24 + 160 = 184.
			reader.set_mark(headerSize + blk.count * bucket.config.limit);
			nd.children = readPointers(reader, blk.count);
			node = nd; 
		} else if (b.type == 55) {
			RangeBlock blk = (RangeBlock)b;
			LeafNode nd = new LeafNode(bucket);
			// The block's first and last fields become the leaf's prev and next links.
			nd.prev = blk.first;
			nd.next = blk.last;
			TDataParcer reader = TDataParcer.create_reader(b.data);
			// Index leaf keys are always read as 8-byte values, whatever the config order.
			reader.set_mark(32);
			nd.keys = readIndexKeys(reader, blk.count);
			node = nd; 
		} else if (b.type == 56) {
			ListBlock blk = (ListBlock)b;
			LeafPage nd = new LeafPage(bucket);
			nd.prev = blk.head;
			nd.next = blk.tail;
			TDataParcer reader = TDataParcer.create_reader(b.data);
			reader.set_mark(32);
			nd.keys = readKeys(reader, blk.count);
			reader.set_mark(32+blk.count*bucket.config.limit);
			// Values are read from the block data at 32 plus count times config.limit, each
			// config.height bytes long.
			nd.values = readValues(blk.count, blk.data);
			node = nd; 
		}

		if (node == null) {
			// Prints the tree's current timestamp for diagnosis before failing.
			System.out.println("buckt_id: " + bucket.currentTimestamp());	
			throw new RuntimeException("node == null, canot create node, block type: " + b.type);	
		}

		return node;
	}

	// a branch holds one more child pointer than keys
	private static ArrayList<Long> readPointers(TDataParcer reader, int size) {
		ArrayList<Long> pointers = new ArrayList<Long>();
		for(int i = 0; i < size + 1; i++) {
			long ptr = reader.read_long();
			pointers.add(ptr);
			// A zero pointer aborts the read.
			if (pointers.get(i) == 0)
				throw new RuntimeException("(pointers.get(i) == 0)");
		}
		return pointers;
	}
	
	/**
	 * Each key is an 8-byte value wrapped in an IdxKey; a zero value aborts the read.
	 */
	private static ArrayList<AKey> readIndexKeys(TDataParcer reader, int size) {
		ArrayList<AKey> keys = new ArrayList<AKey>();
		for(int i = 0; i < size; i++) {
			long key = reader.read_long();
			IdxKey k = new IdxKey(key);
			if (key == 0)
				throw new RuntimeException("(pointers.get(i) == 0)");
			keys.add(k);
		}
		return keys;
	}
	
	private ArrayList<AKey> readKeys(TDataParcer reader, int size) {
		// Order code 11 reads 8-byte index keys, 3 reads 4-byte ints and 4 reads longs. Codes 7
		// and 8 read string or binary keys of config.limit bytes each. Any other code is an error.
		int kt = bucket.config.order; 
		
		if(kt == 11) {
			return readIndexKeys(reader, size);
		} else {
			ArrayList<AKey> keys = null;
			if(kt == 3) {
				keys = new ArrayList<AKey>();
				for(int i = 0; i < size; i++) {
					int index = reader.read_int();
					IKey key = new IKey(index);
					keys.add(key);
				}
				return keys;
			} else if (kt == 4) {
				keys = readLongKeys(reader, size); 
				return keys;
			} else if(bucket.config.order == 7) {
				keys = readStringKeys(reader, size); 
				return keys;
			} else if(bucket.config.order == 8) {
				keys = readBinaryKeys(reader, size); 
				return keys;
			} else throw new RuntimeException("unknown type: " + kt);
		}		
	}
	
	private static ArrayList<AKey> readLongKeys(TDataParcer reader, int ks) {
		ArrayList<AKey> keys = new ArrayList<AKey>();
		for(int i = 0; i < ks; i++) {
			long index = reader.read_long();
			LKey key = new LKey(index);
			keys.add(key);
		}
		return keys;
	}
	
	private ArrayList<AKey> readStringKeys(TDataParcer tDataParcer, int ks) {
		int dataSize = bucket.config.limit;
		ArrayList<AKey> keys = new ArrayList<AKey>();
		// A separate ByteBuffer over the parser's buffer starts at the parser's mark and leaves
		// that mark unmoved.
		ByteBuffer reader = ByteBuffer.wrap(tDataParcer.buf);

		reader.position(tDataParcer.get_mark());
		
		for(int i = 0; i < ks; i++) {
			byte[] data = new byte[dataSize];
			reader.get(data);
			SKey key = new SKey(data);
			keys.add(key);
		}
		
		return keys;
	}

	private ArrayList<AKey> readBinaryKeys(TDataParcer tDataParcer, int ks) {
		int dataSize = bucket.config.limit;
		ArrayList<AKey> keys = new ArrayList<AKey>();
		ByteBuffer reader = ByteBuffer.wrap(tDataParcer.buf);

		reader.position(tDataParcer.get_mark());

		for(int i = 0; i < ks; i++) {
			byte[] data = new byte[dataSize];
			reader.get(data);
			BAKey key = new BAKey(data);
			keys.add(key);
		}

		return keys;
	}

	private ArrayList<byte[]> readValues(int ks, byte[] data) {
		ByteBuffer rd = ByteBuffer.wrap(data);
		
		final ArrayList<byte[]> values = new ArrayList<byte[]>(); 
		final int position = 32+ks*bucket.config.limit;
		rd.position(position);
		
		final int dataSize = bucket.config.height;
		for( int i = 0; i<ks; i++ ) {
			final byte[] elem = new byte[dataSize]; 
			rd.get(elem);
			values.add(elem);
		}
		
		return values;
	}
}
