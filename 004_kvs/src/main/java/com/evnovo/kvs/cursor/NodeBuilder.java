/*
 * Turns a raw storage block into an in-memory tree node, picking the node class by the block's
 * type code and decoding keys, child pointers or values from its bytes. Branch-style blocks hold
 * keys after a 24-byte header, followed by count + 1 child pointers; data and value blocks start
 * keys at offset 32. Key decoding is chosen by the controller's page-size code. An unknown block
 * type or key code raises a RuntimeException.
 */
package com.evnovo.kvs.cursor;

import com.evnovo.kvs.block.Block;
import com.evnovo.kvs.block.DataBlock;
import com.evnovo.kvs.block.LeafBlock;
import com.evnovo.kvs.block.OverflowBlock;
import com.evnovo.kvs.block.ValueBlock;
import com.evnovo.kvs.btree.BranchNode;
import com.evnovo.kvs.btree.LeafNode;
import com.evnovo.kvs.btree.LeafNode2;
import com.evnovo.kvs.btree.Node2;
import com.evnovo.kvs.btree.ValueLeafNode;
import com.evnovo.kvs.codec.ByteStream;
import com.evnovo.kvs.key.AKey;
import com.evnovo.kvs.key.BAKey;
import com.evnovo.kvs.key.IKey;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.key.LKey;
import com.evnovo.kvs.key.SKey;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class NodeBuilder {

	private TreeController context;
	/**
	 * Byte offset where keys begin in type 50 and 51 blocks.
	 */
	public static int headerSize = 24;

	public NodeBuilder(TreeController context) {
		this.context = context;
	}

	public Node2 createNode(Block block) {
		Node2 node = null;
		if (block.type == 50) {
			LeafBlock leaf = (LeafBlock) block;
			BranchNode branch = new BranchNode(context);
			ByteStream stream = ByteStream.wrap(block.data);
			stream.setPos(headerSize);
			branch.keys = readKeys(stream, leaf.count);
			// Pointers start after count keys of getInnerSize() bytes; 10 keys of 8 bytes put them
			// at 24 + 80 = 104.
			stream.setPos(headerSize + context.getInnerSize() * leaf.count);
			branch.childPtrs = readPointers(stream, leaf.count);
			node = branch;
		} else if (block.type == 51) {
			OverflowBlock leaf = (OverflowBlock) block;
			BranchNode branch = new LeafNode(context);
			ByteStream stream = ByteStream.wrap(block.data);
			stream.setPos(headerSize);
			branch.keys = readKeys(stream, leaf.count);
			stream.setPos(headerSize + context.getInnerSize() * leaf.count);
			branch.childPtrs = readPointers(stream, leaf.count);
			node = branch;
		} else if (block.type == 55) {
			DataBlock leaf = (DataBlock) block;
			LeafNode2 branch = new LeafNode2(context);
			// prev and next are copied from the block's valueLen and ptrNext fields.
			branch.prev = leaf.valueLen;
			branch.next = leaf.ptrNext;
			ByteStream stream = ByteStream.wrap(block.data);
			stream.setPos(32);
			// Data leaf keys hold only entity pointers; their fields are filled later by
			// EntityKeyLoader.
			branch.keys = readIdxKeys(stream, leaf.keyLen);
			node = branch;
		} else if (block.type == 56) {
			ValueBlock leaf = (ValueBlock) block;
			ValueLeafNode branch = new ValueLeafNode(context);
			branch.prev = leaf.valueLen;
			branch.next = leaf.ptrNext;
			ByteStream stream = ByteStream.wrap(block.data);
			stream.setPos(32);
			branch.keys = readKeys(stream, leaf.count);
			// readFixedBytes works out this offset again from the raw data, so this setPos does
			// not affect it.
			stream.setPos(32 + context.getInnerSize() * leaf.count);
			branch.values = readFixedBytes(leaf.data, leaf.count);
			node = branch;
		}
		if (node == null) {
			System.out.println("buckt_id: " + context.currentTimestamp());
			throw new RuntimeException("node == null, canot create node, block type: " + block.type);
		}
		return node;
	}

	private ArrayList<byte[]> readFixedBytes(byte[] data, int count) {
		ArrayList<byte[]> values = new ArrayList();
		// Values follow the keys, each getLevelSize() bytes; with 4 keys of 8 bytes they start at
		// 32 + 32 = 64.
		int offset = 32 + context.getInnerSize() * count;
		ByteBuffer buffer = ByteBuffer.wrap(data);
		buffer.position(offset);
		int len = context.getLevelSize();
		for (int i = 0; i < count; i++) {
			byte[] b = new byte[len];
			buffer.get(b);
			values.add(b);
		}
		return values;
	}

	private ArrayList<Long> readPointers(ByteStream stream, int count) {
		ArrayList<Long> pointers = new ArrayList();
		// count keys have count + 1 child pointers; a zero pointer is rejected.
		for (int i = 0; i < count + 1; i++) {
			long ptr = stream.readLong();
			pointers.add(ptr);
			if (ptr == 0) {
				throw new RuntimeException("(pointers.get(i) == 0)");
			}
		}
		return pointers;
	}

	private ArrayList<AKey> readIdxKeys(ByteStream stream, int keyLen) {
		ArrayList<AKey> keys = new ArrayList<AKey>();
		for (int i = 0; i < keyLen; i++) {
			long ptr = stream.readLong();
			// The key holds only the entity pointer; zero is rejected after it is built.
			IdxKey key = new IdxKey(ptr);
			if (ptr == 0) {
				throw new RuntimeException("(pointers.get(i) == 0)");
			}
			keys.add(key);
		}
		return keys;
	}

	private ArrayList<AKey> readKeys(ByteStream stream, int keyLen) {
		// The page-size code picks the key encoding: 11 index keys, 3 int, 4 long, 7 string, 8
		// byte array.
		int type = context.getPageSize();
		if (type == 11) {
			return this.readIdxKeys(stream, keyLen);
		} else if (type == 3) {
			return this.readIntKeys(stream, keyLen);
		} else if (type == 4) {
			return this.readLongKeys(stream, keyLen);
		} else if (type == 7) {
			return this.readStringKeys(stream, keyLen);
		} else if (type == 8) {
			return this.readByteArrayKeys(stream, keyLen);
		} else {
			throw new RuntimeException("unknown type: " + type);
		}
	}

	private ArrayList<AKey> readIntKeys(ByteStream stream, int keyLen) {
		ArrayList<AKey> keys = new ArrayList<AKey>();
		for (int i = 0; i < keyLen; i++) {
			int ptr = stream.readInt();
			IKey key = new IKey(ptr);
			keys.add(key);
		}
		return keys;
	}

	private ArrayList<AKey> readLongKeys(ByteStream stream, int keyLen) {
		ArrayList<AKey> keys = new ArrayList<AKey>();
		for (int i = 0; i < keyLen; i++) {
			long ptr = stream.readLong();
			LKey key = new LKey(ptr);
			keys.add(key);
		}
		return keys;
	}

	private ArrayList<AKey> readStringKeys(ByteStream stream, int keyLen) {
		// String keys are fixed width, getInnerSize() bytes each, read through a ByteBuffer so the
		// stream position is left unchanged.
		int size = context.getInnerSize();
		ArrayList<AKey> keys = new ArrayList<AKey>();
		ByteBuffer buffer = ByteBuffer.wrap(stream.data);
		buffer.position(stream.getPos());
		for (int i = 0; i < keyLen; i++) {
			byte[] b = new byte[size];
			buffer.get(b);
			SKey key = new SKey(b);
			keys.add(key);
		}
		return keys;
	}

	private ArrayList<AKey> readByteArrayKeys(ByteStream stream, int keyLen) {
		int size = context.getInnerSize();
		ArrayList<AKey> keys = new ArrayList<AKey>();
		// Same fixed-width read as string keys, wrapped as byte array keys.
		ByteBuffer buffer = ByteBuffer.wrap(stream.data);
		buffer.position(stream.getPos());
		for (int i = 0; i < keyLen; i++) {
			byte[] b = new byte[size];
			buffer.get(b);
			BAKey key = new BAKey(b);
			keys.add(key);
		}
		return keys;
	}
}
