/*
 * Serializes index and data blocks into byte arrays and expands stored blocks back into
 * fixed-width form. Each build method packs entries after a 24- or 32-byte header and ends the
 * block with an 8-byte trailer from BlockTrailer.encode. The header holds a tag byte, the block
 * position and an entry count at offset 13, and the 32-byte form adds prev and next links.
 * decodeBlock reads the trailer to get the expanded size, then by version either strips the
 * trailer or widens varints back into 8-byte longs. The static useZigZag flag is read by both the
 * writer and the decoder for version 51 blocks.
 */
package com.evnovo.kvs.codec;

import com.evnovo.kvs.config.Constants;
import com.evnovo.kvs.block.DataPage;
import com.evnovo.kvs.block.IdxBlock;
import com.evnovo.kvs.block.InternalNode;
import com.evnovo.kvs.block.MixedIdxBlock;
import com.evnovo.kvs.ds.exception.ErrorCode;
import com.evnovo.kvs.ds.exception.RvLogException;
import com.evnovo.kvs.util.BufferWriter;
import com.evnovo.kvs.util.Encodings;
import com.evnovo.kvs.log.BlockType;
import com.evnovo.kvs.index.BlockParams;
import com.evnovo.kvs.key.IdxKey;
import com.evnovo.kvs.key.VKey;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BlockWriter {
	
	public static int defaultType = BlockType.FORMAT_ENCODED;	
	
	/**
	 * Header for blocks without links: tag byte at 0, position at 1..8, entry count short at
	 * 13..14, payload from 24.
	 */
	private static final int HEADER_SIZE_24 = 24;
	/**
	 * Header for linked blocks: after the count, prev sits at 15..22 and next at 23..30, so the
	 * payload starts at 32.
	 */
	private static final int HEADER_SIZE_32 = 32;
	public static final int VERSION = 13;
	/**
	 * Each built block ends with one long holding the BlockTrailer value, read back by
	 * readTrailerOffset.
	 */
	private static final int TRAILER_SIZE = 8;
	/**
	 * Selects varint (true) or fixed 8-byte (false) values in buildVKeyBlock and the matching
	 * decode path for version 51, so a block must be decoded under the setting it was written
	 * with.
	 */
	private static boolean useZigZag = true;
	
	/**
	 * Raw blocks come back unchanged; encoded blocks are rebuilt into a buffer sized from the
	 * trailer, and any type other than FORMAT_RAW or FORMAT_ENCODED yields null.
	 */
	public static byte[] decodeBlock(int version, int type, byte[] b) {		

		if(type == BlockType.FORMAT_RAW) {
			// return block as it is.
			return b;
		}
		
		else if(type == BlockType.FORMAT_ENCODED) {
			if(version == 60) {
				// blocks must be copied and trim trailing bytes	
				int size = BlockTrailer.blockSize(readTrailerOffset(b));
				byte[] nb = new byte[size];
				System.arraycopy(b, 0, nb, 0, b.length - TRAILER_SIZE);
				return nb;
			}
			
			else if(version == 61) {
				// blocks must be copied and trim trailing bytes	
				int size = BlockTrailer.blockSize(readTrailerOffset(b));
				byte[] nb = new byte[size];
				System.arraycopy(b, 0, nb, 0, b.length - TRAILER_SIZE);
				return nb;
			}
			
			else if(version == 62) {
				// blocks must be copied and trim trailing bytes	
				int size = BlockTrailer.blockSize(readTrailerOffset(b));
				byte[] nb = new byte[size];
				System.arraycopy(b, 0, nb, 0, b.length - TRAILER_SIZE);
				return nb;
			}			

			// varint encoded mixed index block
			else if(version == 50) {
				// Version 50 is the tag buildMixedIdxBlock writes; its varint keys and values are
				// widened to 8 bytes each.
				int size = BlockTrailer.blockSize(readTrailerOffset(b));
				return decodeVarintBlock(size, b);
			}
			
			else if(version == 51) {
				// keys are copied as they are, varint values are decoded
				long offset = readTrailerOffset(b);
				int size = BlockTrailer.blockSize(offset);
				// With varint values the payload is widened; with fixed 8-byte values it is
				// already in place and only the trailer is removed.
				if(useZigZag) {
					return decodeVarintPayload(offset, b);
				} else {
					return copyBodyTrimmed(size, b);
				}				
			}
			
			// varint encoded index block
			else if(version == 55) {
				int size = BlockTrailer.blockSize(readTrailerOffset(b));
				// Version 55 matches buildIdxBlock's tag: one varint per entry, widened after the
				// 32-byte header.
				return decodeBlock32(size, b);
			}
			
			else if(version == 56) {
				int size = BlockTrailer.blockSize(readTrailerOffset(b));
				// Version 56 blocks from buildVKeyValueBlock hold only fixed-width keys and
				// values, so dropping the trailer is enough.
				return copyBodyTrimmedAlt(size, b);
			}			

			else {
				// An encoded block with an unrecognized version is rejected rather than returned
				// raw.
				throw new RvLogException(ErrorCode.EC_UNKNOWN_BLOCK_TYPE);
			}

			
		}

		return null;
		
	}

	/**
	 * The last 8 bytes hold the packed trailer long, not a plain size; BlockTrailer.blockSize and
	 * keyLength unpack fields from it.
	 */
	private static long readTrailerOffset(byte[] b) {
		BufferWriter bw = BufferWriter.wrap(b);	
		bw.seek(b.length - TRAILER_SIZE);
		long blockSize = bw.getLong();
		return blockSize;
	}
	
	/**
	 * Lays out a 32-byte header, one varint per key's ptr_entity, then the trailer, so the block
	 * is exactly 32 + varint bytes + 8 long.
	 */
	public static byte[] buildIdxBlock(IdxBlock block, long position, short blockVersion, BlockParams params) {
				
		int ldk = params.keyLength;
		int ldv = params.valueLength;		
		long checksum = BlockTrailer.encode(blockVersion, params.blockSize, params.maxEntries, ldk, ldv);
		int blockSize = HEADER_SIZE_32;
		
		int ksize = block.keys.size();
		// Scratch space reserves 8 bytes per key; only bb.position() bytes, the varints actually
		// written, reach the block.
		int bsize = ksize << 3;
		ByteBuffer bb = ByteBuffer.allocate(bsize);
		for(int i=0; i < ksize; i++) {
			byte[] b = VarInt.encodeVarint(block.keys.get(i).ptr_entity);
			bb.put(b);
		}		
		
		byte[] b = bb.array();
		byte[] nb = new byte[HEADER_SIZE_32 + bb.position() + TRAILER_SIZE];
		System.arraycopy(b, 0, nb, blockSize, bb.position());
		
		BufferWriter bw = BufferWriter.wrap(nb);
		bw.putByte((byte) 55);
		bw.putLong(position);
		// Offsets 9..12 are skipped; every decoder reads the count at 13.
		bw.seek(13); // entry count offset
		bw.putShort((short) ksize); // cant use int, limit to short
		bw.putLong(block.prev);
		bw.putLong(block.next);
		
		bw.seek(nb.length - TRAILER_SIZE);
		bw.putLong(checksum);
		
		return nb;		
	}

	/**
	 * Packs key ptr_entity varints, then value varints, after a 24-byte header; decodeVarintBlock
	 * reads 2n + 1 varints, so the block needs one more value than keys.
	 */
	public static byte[] buildMixedIdxBlock(MixedIdxBlock block, long position, short blockVersion, BlockParams params) {

		int ldk = params.keyLength;
		int ldv = params.valueLength;		
		long checksum = BlockTrailer.encode(blockVersion, params.blockSize, params.maxEntries, ldk, ldv);
		int blockSize = HEADER_SIZE_24;
		
		ArrayList<IdxKey> keys = block.keys;
		ArrayList<Long> values = block.values;
		
		int ksize = keys.size();
		int vsize = values.size();
		// Reserves 8 bytes per key and value as scratch; only the written varint bytes are copied
		// out.
		int bsize = (ksize + vsize) << 3;
		ByteBuffer bb = ByteBuffer.allocate(bsize);
		
		for(int i=0; i < ksize; i++) {
			byte[] b = VarInt.encodeVarint(block.keys.get(i).ptr_entity);
			bb.put(b);
		}		
		
		for(int i=0; i < vsize; i++) {
			byte[] b = VarInt.encodeVarint(values.get(i));
			bb.put(b);
		}
		
		
		byte[] b = bb.array();
		byte[] nb = new byte[HEADER_SIZE_24 + bb.position() + TRAILER_SIZE];
		System.arraycopy(b, 0, nb, blockSize, bb.position());
		
		BufferWriter bw = BufferWriter.wrap(nb);
		bw.putByte((byte) 50);
		bw.putLong(position);
		bw.seek(13);
		bw.putShort((short) ksize); // cant use int, limit to short
		
		bw.seek(nb.length - TRAILER_SIZE);
		bw.putLong(checksum);
						
		return nb;
		
	}
	
	/**
	 * Writes keys at a fixed stride of params.keyLength, then values as varints or 8-byte longs
	 * depending on useZigZag, under tag 51.
	 */
	public static byte[] buildVKeyBlock(InternalNode node, long position, short blockVersion, BlockParams params) {		

		int ldk = params.keyLength;
		int ldv = params.valueLength;
		long checksum = BlockTrailer.encode(blockVersion, params.blockSize, params.maxEntries, ldk, ldv);
		int blockSize = HEADER_SIZE_24;
		
		ArrayList<VKey> keys = node.keys;
		ArrayList<Long> values = node.values;
		
		int ksize = keys.size();
		int vsize = values.size();
		// Values reserve 8 bytes each, enough for the fixed-width branch.
		int bsize = (ldk * ksize) + (8 * vsize);		
		ByteBuffer bb = ByteBuffer.allocate(bsize);
		
		int p = bb.position();		
		for(int i=0; i < ksize; i++) {
			byte[] b = node.keys.get(i).to_bytes();
			bb.put(b);
			// Position jumps to the next ldk boundary so each key takes exactly ldk bytes, with
			// shorter keys zero-padded by the fresh buffer; with ldk 16, key i starts at 16 * i.
			p += ldk;
			bb.position(p);
		}		
		
		if(useZigZag) {
			for(int i=0; i < vsize; i++) {
				byte[] b = VarInt.encodeVarint(values.get(i));
				bb.put(b);
			}			
		} else {		
			for(int i=0; i < vsize; i++) {
				byte[] b = Encodings.longToBytes(values.get(i));
				bb.put(b);
			}
		}


		byte[] b = bb.array();
		byte[] nb = new byte[HEADER_SIZE_24 + bb.position() + TRAILER_SIZE];
		System.arraycopy(b, 0, nb, blockSize, bb.position());
		
		BufferWriter bw = BufferWriter.wrap(nb);
		bw.putByte((byte) 51);
		bw.putLong(position);
		bw.seek(13);
		bw.putShort((short) ksize); // cant use int, limit to short
		bw.seek(nb.length - TRAILER_SIZE);
		bw.putLong(checksum);
		return nb;
		
	}

	/**
	 * Stores keys at stride keyLength and values at stride valueLength behind a 32-byte header
	 * with prev and next links, tagged 56; nothing is varint encoded.
	 */
	public static byte[] buildVKeyValueBlock(DataPage dp, long position, short blockVersion, BlockParams params) {		
		int ldk = params.keyLength;
		int ldv = params.valueLength;		
		long checksum = BlockTrailer.encode(blockVersion, params.blockSize, params.maxEntries, ldk, ldv);
		int blockSize = HEADER_SIZE_32;				
		ArrayList<VKey> keys = dp.keys;
		ArrayList<byte[]> values = dp.values;		
		int ksize = keys.size();
		int vsize = values.size();
		int bsize = (ldk * ksize) + (ldv * vsize);		
		ByteBuffer bb = ByteBuffer.allocate(bsize);
		
		int p = bb.position();		
		for(int i=0; i < ksize; i++) {
			byte[] b = keys.get(i).to_bytes();
			bb.put(b);
			p += ldk;
			bb.position(p);
		}
		// Values start right after ksize * ldk key bytes; 3 keys of 16 bytes put the first value
		// at payload offset 48.
		p = bb.position();
		for(int i=0; i < vsize; i++) {
			byte[] b = values.get(i);
			bb.put(b);
			p += ldv;
			bb.position(p);
		}
		
		byte[] b = bb.array();
		byte[] nb = new byte[HEADER_SIZE_32 + bb.position() + TRAILER_SIZE];
		System.arraycopy(b, 0, nb, blockSize, bb.position());
		
		BufferWriter bw = BufferWriter.wrap(nb);
		bw.putByte((byte) 56);
		bw.putLong(position);
		bw.seek(13);
		bw.putShort((short) ksize); // cant use int, limit to short
		bw.putLong(dp.prev);				// previous
		bw.putLong(dp.next);				// next
		bw.seek(nb.length - TRAILER_SIZE);
		bw.putLong(checksum);
		
		return nb;
	}	
	
	/**
	 * Builds a fixed-size block of id byte, ct, a zero int and e_id, with the trailer placed at
	 * HEADER_BLOCK_SIZE.
	 */
	public static byte[] buildHeaderBlock(byte bid, long ct,
			long e_id, short version) {
		int bsize = Constants.HEADER_BLOCK_SIZE + TRAILER_SIZE;
		BufferWriter bw = BufferWriter.wrap(new byte[bsize]);
		bw.putByte(bid);
		bw.putLong(ct);
		bw.putInt(0);
		bw.putLong(e_id);
		// Only the version is encoded; block size, entry count and key and value lengths are zero.
		long checksum = BlockTrailer.encode(version, 0, 0, 0, 0);
		bw.seek(Constants.HEADER_BLOCK_SIZE);
		bw.putLong(checksum);
		return bw.data;		
	}
	
	
	/**
	 * Copies the 24-byte header, reads the count at 13, then rewrites each varint from b as an
	 * 8-byte long after the header.
	 */
	private static byte[] decodeVarintBlock(int size, byte[] b) {
		// The trailer's block size must cover 24 + 8 * (2n + 1) bytes.
		byte[] buf = new byte[size];
		System.arraycopy(b, 0, buf, 0, HEADER_SIZE_24);
		BufferWriter bw = BufferWriter.wrap(buf);	
		bw.seek(13);
		short leafCount = bw.getShort();		
		bw.seek(HEADER_SIZE_24);
		int n = leafCount;
		// keys plus one more value than keys
		int x = (n << 1) ^ 1;		
		ByteBuffer bb = ByteBuffer.wrap(b);
		bb.position(HEADER_SIZE_24);
		for(int i=0; i < x; i++) {
			long a = VarInt.readVarint(bb);
			bw.putLong(a);
		}
		return bw.data;
	}

	/**
	 * Drops the 8-byte trailer; any buf bytes past b.length - 8 stay zero.
	 */
	private static byte[] copyBodyTrimmed(int size, byte[] b) {
		byte[] buf = new byte[size];
		System.arraycopy(b, 0, buf, 0, b.length - TRAILER_SIZE);
		return buf;
	}	

	private static byte[] copyBodyTrimmedAlt(int size, byte[] b) {
		byte[] buf = new byte[size];
		System.arraycopy(b, 0, buf, 0, b.length - TRAILER_SIZE);
		return buf;
	}	
	
	/**
	 * Keeps the header and fixed-width keys byte for byte, then widens leafCount + 1 varint values
	 * into 8-byte longs from that same offset.
	 */
	private static byte[] decodeVarintPayload(long offset, byte[] b) {

		int size = BlockTrailer.blockSize(offset);
		int ldk = BlockTrailer.keyLength(offset);
		
		byte[] buf = new byte[size];
		// get block count
		BufferWriter bw = BufferWriter.wrap(b);	
		
		bw.seek(13);
		short leafCount = bw.getShort();
	
		// set vkey values position
		int vKeyValuesStart = HEADER_SIZE_24 + (leafCount * ldk);
		bw = BufferWriter.wrap(buf);
		bw.seek(vKeyValuesStart);
		
		// copy
		System.arraycopy(b, 0, buf, 0, vKeyValuesStart);
		
		ByteBuffer bb = ByteBuffer.wrap(b);
		bb.position(vKeyValuesStart);

		// Reads one more value than keys, so the node must have held leafCount + 1 values.
		for(int i=0; i < leafCount+1; i++) {
			long a = VarInt.readVarint(bb);
			bw.putLong(a);
		}
		return buf;
	}
	
	// this is for idx block index
	private static byte[] decodeBlock32(int size, byte[] b) {		
		byte[] buf = new byte[size];
		
		System.arraycopy(b, 0, buf, 0, HEADER_SIZE_32);
		BufferWriter bw = BufferWriter.wrap(buf);	
		bw.seek(13);
		short leafCount = bw.getShort();		
		bw.seek(HEADER_SIZE_32);
		int n = leafCount;
		// Unlike decodeVarintBlock, only n varints are read, one per key.
		int x = n;		
		ByteBuffer bb = ByteBuffer.wrap(b);
		bb.position(HEADER_SIZE_32);
		for(int i=0; i < x; i++) {
			long a = VarInt.readVarint(bb);
			bw.putLong(a);
		}
		return bw.data;		
	}

	/**
	 * Copies all of b, trailer included, so size must be at least b.length.
	 */
	private static byte[] copyBody(int size, byte[] b) {
		byte[] buf = new byte[size];
		System.arraycopy(b, 0, buf, 0, b.length);
		return buf;
	}

	private static byte[] copyBodyAlt(int size, byte[] b) {
		byte[] buf = new byte[size];
		System.arraycopy(b, 0, buf, 0, b.length);
		return buf;
	}
	
	/**
	 * Builds buildIdxBlock's varint layout without a trailer, writing the header over the first 32
	 * reserved bytes.
	 */
	private static byte[] encodeIdxBlock(IdxBlock block, int size, long bid) {
		int ksize = block.keys.size();
		// create buffers
		ByteBuffer bb = ByteBuffer.allocate(HEADER_SIZE_32 + (ksize << 3));
		
		
		// pos counts header plus varint bytes and is compared with the array length below.
		int pos = HEADER_SIZE_32;
		bb.position(pos);
		
		// encode list:
		for(int i=0; i < ksize; i++) {
			byte[] b = VarInt.encodeVarint(block.keys.get(i).ptr_entity);
			int blen = b.length;
			bb.put(b);
			pos += blen;
		}
		
		// With position 0, flip then compact leaves every byte at its offset and resets the limit
		// to the capacity.
		bb.flip();
		bb.compact();
		
		BufferWriter bw = BufferWriter.wrap(bb.array());
		bw.putByte((byte) 55);
		bw.putLong(bid);
		bw.seek(13);
		bw.putShort((short) ksize); // cant use int, limit to short		
		bw.putLong(block.prev);
		bw.putLong(block.next);
		
		// sanity checks on buffer sizes
		if(bb.limit() != bb.capacity()) {
			throw new RuntimeException("aaaa");
		}
		if(bb.limit() != bb.array().length) {
			throw new RuntimeException("asd");
		}
		if(pos != bb.array().length) {
			throw new RuntimeException("zzz");
		}
		
		return bb.array();
	}
	
	/**
	 * Sizes the array as 32 + 16 bytes per key + 8, writes a tag 50 header, then key and value
	 * varints from offset 32; flip does not trim, so the whole allocation is returned.
	 */
	private static byte[] encodeMixedIdxBlock(MixedIdxBlock block, int size, long bid) {
		
		int ksize = block.keys.size();
		int vsize = block.values.size();
		
		int nb = HEADER_SIZE_32 + ((ksize << 4) + TRAILER_SIZE);
		byte[] ba = new byte[nb];
		BufferWriter bw = BufferWriter.wrap(ba);
		
		bw.putByte((byte) 50);
		bw.putLong(bid);
		bw.seek(13);
		bw.putShort((short) ksize); // cant use int, limit to short
		
		ByteBuffer bb = ByteBuffer.wrap(ba);		
		// encode list:
		
		int pos = HEADER_SIZE_32;
		bb.position(pos);
		
		for(int i=0; i < ksize; i++) {			
			bb.put(VarInt.encodeVarint(block.keys.get(i).ptr_entity));			
		}
		for(int i=0; i < vsize; i++) {			
			bb.put(VarInt.encodeVarint(block.values.get(i)));
		}
		
		bb.flip();		
		return bb.array();
	}

}
