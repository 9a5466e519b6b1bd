/*
 * Turns tree nodes into compact byte blocks and back. Each encoder writes a type byte, the
 * position and a key count, stores pointers as var-longs and keys or values in fixed slots, and
 * ends with a KeyCodec trailer whose count field holds the seq argument. decodeBlock reads that
 * count as the size of the decoded array and expands every var-long into an 8-byte long, so seq
 * must be large enough for the expanded block.
 */
package com.evnovo.kvs.block2;

import com.evnovo.kvs.block.Block;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.key.VKey;
import com.evnovo.kvs.page.BranchNode;
import com.evnovo.kvs.page.LeafNode;
import com.evnovo.kvs.page.LeafPage;
import com.evnovo.kvs.page.WideBranchNode;
import com.evnovo.parcer.ParcerUtils;
import com.evnovo.parcer.TDataParcer;
import com.evnovo.kvs.records.NodeInfo;
import com.evnovo.kvs.varint.VarInt;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

// Encoded block: byte 0 type, bytes 1..8 position, short entry count at byte 13,
// payload from byte 24 (32 for leaf blocks, which keep prev/next after the count),
// last 8 bytes a header packed by KeyCodec.
public final class BlockCodec {

	/**
	 * NlogCopier uses these encoders only while this equals NodeInfo.KIND_FIRST, and stores the
	 * value in each record's flags.
	 */
	public static int blockMode = NodeInfo.KIND_FIRST;
	
	/**
	 * Type 55 leaf of entity pointers: count at 13, prev and next at 15..30, then one var-long per
	 * key from byte 32. Only the used prefix of the 8-byte-per-key buffer is copied, so if each
	 * pointer takes 2 bytes, 3 keys give 32 + 6 + 8 = 46 bytes.
	 */
	public static byte[] encodeEntryBlock(LeafNode leafNode, long pos, short seq) {
		int nibbleB = leafNode.tree.config.order;
		int nibbleC = leafNode.tree.config.count;
		int len = leafNode.keys.size();
		
		int key_len = leafNode.tree.config.limit;
		int val_len = leafNode.tree.config.height;

		long headerData = KeyCodec.pack(seq, nibbleB, nibbleC, key_len, val_len);
		
		ByteBuffer keyBuf = ByteBuffer.allocate(len * Long.BYTES);
		for(int t = 0; t < len; t++) {
			long var = ((IdxKey) leafNode.keys.get(t)).ptr_entity;
			keyBuf.put(VarInt.writeVarLong(var));
		}

		byte[] encoded_keys = keyBuf.array();
		byte[] result = new byte[32 + keyBuf.position() + Long.BYTES];

		System.arraycopy(encoded_keys, 0, result, 32, keyBuf.position());
		
		TDataParcer pack = TDataParcer.create_reader(result);
		pack.write_byte((byte) 55);
		pack.write_long(pos);
		pack.set_mark(13);

		// The count is cast to short, so it holds at most 32767.
		pack.write_short((short) len);
		pack.write_long(leafNode.prev);
		pack.write_long(leafNode.next);
		
		int offset = result.length - Long.BYTES;
		pack.set_mark(offset);
		pack.write_long(headerData);

		return result;
	}
	
	/**
	 * Type 50 branch: key pointers then child pointers, all var-longs from byte 24, with no
	 * prev/next. Only the key count is stored; decodeBlock expands key count + 1 children, so the
	 * node must hold one more child than keys.
	 */
	public static byte[] encodeIndexBlock(BranchNode indexNode, long pos, short seq) {
		int nibbleB = indexNode.tree.config.order;
		int nibbleC = indexNode.tree.config.count;
		
		int key_len = indexNode.tree.config.limit;
		int val_len = indexNode.tree.config.height;

		long headerData = KeyCodec.pack(seq, nibbleB, nibbleC, key_len, val_len);
		
		ArrayList<IdxKey> keys = (ArrayList) indexNode.keys;
		ArrayList<Long> children = indexNode.children;

		int offset = 0;
 		int key_count = keys.size();
		int children_count = children.size();
		
		ByteBuffer keyBuf = ByteBuffer.allocate((key_count + children_count) * Long.BYTES);
		offset = offset + 24;
	
		for(int t = 0; t < key_count; t++) {
			long var = keys.get(t).ptr_entity;
			keyBuf.put(VarInt.writeVarLong(var));
		}
		
		for(int t = 0; t < children_count; t++) {
			long value = children.get(t);
			keyBuf.put(VarInt.writeVarLong(value));
		}
		
		
		byte[] encoded_keys = keyBuf.array();
		byte[] result = new byte[offset + keyBuf.position() + Long.BYTES];

		
		
		System.arraycopy(encoded_keys, 0, result, 24, keyBuf.position());
		
		TDataParcer pack = TDataParcer.create_reader(result);
		pack.write_byte((byte) 50);
		pack.write_long(pos);
		pack.set_mark(13);

		pack.write_short((short) key_count);
		
		pack.set_mark(result.length - Long.BYTES);
		pack.write_long(headerData);

		return result;
	}

	
	/**
	 * Type 51 branch with byte keys: keys in key_len slots from byte 24, then children as
	 * var-longs while useBulk is set or via ParcerUtils.value_to_bytes otherwise. The decoder
	 * reads key_len back from the trailer, so config.limit must match the slot width used here.
	 */
	public static byte[] encodeVarBlock(WideBranchNode originVarNode, long pos, short seq) {
		int nibbleB = originVarNode.tree.config.order;
		int nibbleC = originVarNode.tree.config.count;
		
		int key_len = originVarNode.tree.config.limit;
		int val_len = originVarNode.tree.config.height;

		long headerData = KeyCodec.pack(seq, nibbleB, nibbleC, key_len, val_len);
		
		ArrayList<VKey> keys = (ArrayList) originVarNode.keys;
		ArrayList<Long> children = originVarNode.children;

		int offset = 0;
 		int key_count = keys.size();
		int children_count = children.size();
		
		ByteBuffer keyBuf = ByteBuffer.allocate(key_count * key_len + children_count * Long.BYTES);
		offset = offset + 24;
	
		// each key takes a fixed slot of key_len bytes
		int sum = keyBuf.position();
		// Resetting the position to sum after each put zero-pads a short key and keeps key t at 24
		// + t * key_len in the block; keys must not exceed key_len bytes.
		for(int t = 0; t < key_count; t++) {
			byte[] value = keys.get(t).to_bytes();
			keyBuf.put(value);
			sum = sum + key_len;
			keyBuf.position(sum);
		}
		
		if(useBulk) {
			for(int t = 0; t < children_count; t++) {
				long value = children.get(t);
				keyBuf.put(VarInt.writeVarLong(value));
			}
		} else {
			for(int t = 0; t < children_count; t++) {
				long value = children.get(t);
				keyBuf.put(ParcerUtils.value_to_bytes(value));
			}
		}
		
		
		byte[] encoded_keys = keyBuf.array();
		byte[] result = new byte[offset + keyBuf.position() + Long.BYTES];

		System.arraycopy(encoded_keys, 0, result, 24, keyBuf.position());
		
		TDataParcer pack = TDataParcer.create_reader(result);
		pack.write_byte((byte) 51);
		pack.write_long(pos);
		pack.set_mark(13);

		pack.write_short((short) key_count);
		
		pack.set_mark(result.length - Long.BYTES);
		pack.write_long(headerData);

		return result;
	}
	
	/**
	 * Read by both encodeVarBlock and decodeBlock, so type 51 blocks are written and read with the
	 * same child layout.
	 */
	private static boolean useBulk = true;

	/**
	 * Type 56 leaf with inline values and prev/next links: all keys in key_len slots from byte 32,
	 * then all values in val_len slots, so value t starts at 32 + key_count * key_len + t *
	 * val_len. Nothing is var-encoded, so decoding only strips the trailer.
	 */
	public static byte[] encodeMixedBlock(LeafPage singleNode, long pos, short seq) {
		int nibbleB = singleNode.tree.config.order;
		int nibbleC = singleNode.tree.config.count;
		
		int key_len = singleNode.tree.config.limit;
		int val_len = singleNode.tree.config.height;

		long headerData = KeyCodec.pack(seq, nibbleB, nibbleC, key_len, val_len);
		
		ArrayList<VKey> keys = (ArrayList) singleNode.keys;
		ArrayList<byte[]> values = singleNode.values;

		int offset = 0;
 		int key_count = keys.size();
		int val_count = values.size();
		
		ByteBuffer dataBuf = ByteBuffer.allocate(key_count * key_len + val_count * val_len);
		offset = offset + 32;
	
		// keys and values each take a fixed slot
		int sum = dataBuf.position();
		for(int t = 0; t < key_count; t++) {
			byte[] value = keys.get(t).to_bytes();
			dataBuf.put(value);
			sum = sum + key_len;
			dataBuf.position(sum);
		}
		
		int valSum = dataBuf.position();
		for(int t = 0; t < val_count; t++) {
			byte[] value = values.get(t);
			dataBuf.put(value);
			valSum = valSum + val_len;
			dataBuf.position(valSum);
		}
		
		
		byte[] values_data = dataBuf.array();
		byte[] result = new byte[offset + dataBuf.position() + Long.BYTES];

		System.arraycopy(values_data, 0, result, 32, dataBuf.position());
		
		TDataParcer pack = TDataParcer.create_reader(result);
		pack.write_byte((byte) 56);
		pack.write_long(pos);
		pack.set_mark(13);

		pack.write_short((short) key_count);
		pack.write_long(singleNode.prev);
		pack.write_long(singleNode.next);
		
		int resultOffset = result.length - Long.BYTES;
		pack.set_mark(resultOffset);
		pack.write_long(headerData);

		return result;

	}
	
	/**
	 * Fixed-size meta block of Block.defaultSize bytes plus trailer: type at 0, self_pos at 1..8,
	 * a zero int at 9..12 and free_list_pos at 13..20. writer_id becomes the trailer count, which
	 * decodeBlock uses as the decoded size.
	 */
	public static byte[] encodeHeaderBlock(byte blockType, long self_pos, long free_list_pos, short writer_id) {
		int size = Block.defaultSize;
		int dataLen = size + Long.BYTES;

		TDataParcer pack = TDataParcer.create_reader(new byte[dataLen]);

		pack.write_byte(blockType);
		pack.write_long(self_pos);

		pack.write_int(0);
		pack.write_long(free_list_pos);

		long h_pack = KeyCodec.pack(writer_id, 0, 0, 0, 0);

		int offset = Block.defaultSize;
		pack.set_mark(offset);
		pack.write_long(h_pack);

		return pack.buf;
	}
	
	/**
	 * position is the block's type byte. KIND_DEFAULT returns data as is, KIND_FIRST returns a new
	 * array sized from the trailer count, any other kind returns null, and an unknown type throws.
	 * A count smaller than the expanded content makes the copy or the writes throw.
	 */
	public static byte[] decodeBlock(int position, int kind , byte[] data) throws IOException {
		byte[] result = null;
		
		if(kind == NodeInfo.KIND_DEFAULT) {
			return data;
		}
		
		if(kind == NodeInfo.KIND_FIRST) {
			// Types 60, 61 and 62 hold no var-longs, so only the trailer is dropped.
			if(position == 60) {
				long header_data = readTrailerLong(data);
				int size = KeyCodec.unpackLowCount(header_data);
				result = new byte[size];
				System.arraycopy(data, 0, result, 0, data.length - Long.BYTES);
			} else if(position == 61) {
				long header_data = readTrailerLong(data);
				int size = KeyCodec.unpackLowCount(header_data);
				
				result = new byte[size];
				System.arraycopy(data, 0, result, 0, data.length - Long.BYTES);
			} else if(position == 62) {
				long header_data = readTrailerLong(data);
				int size = KeyCodec.unpackLowCount(header_data);
				
				result = new byte[size];
				System.arraycopy(data, 0, result, 0, data.length - Long.BYTES);
			} else if(position == 50) {
				long headerData = readTrailerLong(data);

				int size = KeyCodec.unpackLowCount(headerData);
				byte[] origin = data;
				result = new byte[size];
				System.arraycopy(origin, 0, result, 0, 24);
				
				TDataParcer reader = TDataParcer.create_reader(result);
				reader.set_mark(13);
				short key_count = reader.read_short();
				
				reader.set_mark(24);
				// keys followed by key_count + 1 child pointers
				int entry_count = key_count << 1 ^ 1;
				
				// (key_count << 1) ^ 1 is 2 * key_count + 1 since the shift clears bit 0; 3 keys
				// give 7 var-longs, rewritten as longs at bytes 24..79.
				ByteBuffer buffer = ByteBuffer.wrap(origin);
				buffer.position(24);
				
				for(int t = 0; t < entry_count; t++ ) {						
					long entry_index_ptr = VarInt.readVarLong(buffer);
					reader.write_long(entry_index_ptr);
				}
				
				result = reader.buf;
				
			} else if(position == 51) {
				long header_data = readTrailerLong(data);

				int size = KeyCodec.unpackLowCount(header_data);
				byte[] origin = data;
				
				if(useBulk) {
					int key_len = KeyCodec.unpackByteCount(header_data);
					result = new byte[size];
					
					TDataParcer origin_reader = TDataParcer.create_reader(origin);
					origin_reader.set_mark(13);
					short count = origin_reader.read_short();
					
					// raw keys are copied as they are, the child pointers follow as var-longs
					int first_children_offset = 24 + count * key_len;
					
					// With count 2 and key_len 16, children start at 56 and 3 var-longs become
					// longs at 56..79.
					TDataParcer reader = TDataParcer.create_reader(result);
					reader.set_mark(first_children_offset);
					System.arraycopy(origin, 0, result, 0, first_children_offset);
					
					ByteBuffer buffer = ByteBuffer.wrap(origin);
					buffer.position(first_children_offset);

					for(int t = 0; t < count + 1; t++ ) {						
						long entry_index_ptr = VarInt.readVarLong(buffer);
						reader.write_long(entry_index_ptr);
					}
				} else {
					// Children written by ParcerUtils.value_to_bytes are kept as they are.
					result = new byte[size];
					System.arraycopy(origin, 0, result, 0, origin.length - Long.BYTES);
				}

			} else if(position == 55) {
				long header_data = readTrailerLong(data);

				int size = KeyCodec.unpackLowCount(header_data);
				byte[] origin = data;
				result = new byte[size];
				// Bytes 0..31 keep type, position, count and prev/next; 5 key pointers then fill
				// 32..71 as longs.
				System.arraycopy(origin, 0, result, 0, 32);
				
				TDataParcer reader = TDataParcer.create_reader(result);
				reader.set_mark(13);
				short key_count = reader.read_short();

				reader.set_mark(32);							
				
				ByteBuffer buffer = ByteBuffer.wrap(origin);
				buffer.position(32);
				
				for(int t = 0; t < key_count; t++ ) {						
					long entry_index_ptr = VarInt.readVarLong(buffer);
					reader.write_long(entry_index_ptr);
				}
				
				result = reader.buf;

			} else if(position == 56) {
				long header_data = readTrailerLong(data);

				int size = KeyCodec.unpackLowCount(header_data);
				byte[] origin = data;
				result = new byte[size];
				System.arraycopy(origin, 0, result, 0, origin.length - Long.BYTES);
				
			} else {
				throw new RuntimeException("unknown type value");
			}
		}
		
		return result;
		
	}
	
	/**
	 * Reads the KeyCodec trailer from the last 8 bytes.
	 */
	private static long readTrailerLong(byte[] byte_value) {
		TDataParcer reader = TDataParcer.create_reader(byte_value);
		reader.set_mark(byte_value.length - Long.BYTES);
		long header_data = reader.read_long();
		return header_data;
	}
}
