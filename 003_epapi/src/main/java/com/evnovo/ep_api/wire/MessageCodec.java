/*
 * Binary framing for EpMessage. A frame is a 4-byte type and a 4-byte size, both big-endian, where
 * the size includes the 8 header bytes, followed by fields made of a 2-byte tag, a 2-byte length
 * and the payload. encode writes data first as tag 1 chunks of at most MAX_CHUNK_SIZE bytes, then
 * description and the other fields that are set. read pulls one frame from a stream and decodeBody
 * walks the fields of a byte array. Both rejoin tag 1 chunks through Accumulator and consume
 * unknown tags without storing them, in any field order.
 */
package com.evnovo.ep_api.wire;

import com.evnovo.ep_api.EpMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public class MessageCodec implements Codec {
	
	private static final String CHARSET = "UTF-8";
	public static final int MAX_CHUNK_SIZE = 65535;
	public static final boolean ENABLED = true;
	/**
	 * Upper bound on the frame size that read and decodeBody accept; it is a public field, so it
	 * can be lowered on each instance.
	 */
	public int maxSize = Integer.MAX_VALUE;
	
	/**
	 * Returns a new codec with the default maxSize, not a copy of this instance's setting.
	 */
	public Codec create() {
		return new MessageCodec();
	}

	/**
	 * Turns end of stream into an IOException, so a frame cut off inside a field fails instead of
	 * filling it with -1 values.
	 */
	private static int readByte(InputStream is) throws IOException {
		int b = is.read();
		if (b == -1) {
			throw new IOException("parcer, end of the stream");
		}
		return b;
	}

	private EpMessage parseHeader(byte[] header) throws IOException {
		byte[] type_b = new byte[4];
		byte[] size_b = new byte[4];
		type_b[0] = header[0];
		type_b[1] = header[1];
		type_b[2] = header[2];
		type_b[3] = header[0];
		
		size_b[0] = header[4];
		size_b[1] = header[5];
		size_b[2] = header[6];
		size_b[3] = header[7];
		
		int type = ByteCodec.bytesToInt(type_b);
		int size = ByteCodec.bytesToInt(size_b);
		System.out.println("type: " + type);
		System.out.println("size: " + size);
		return decodeBody(type, size, header);
	}
	/**
	 * Parses fields from body starting at index 0 until size bytes are consumed, so here size is
	 * the length of the field area alone. The message starts with the given type and the default
	 * lcode, and each field then fills it by tag.
	 */
	@Override
	public EpMessage decodeBody(int type, int size, byte[] body) throws IOException {
		if(size < 0 || size > maxSize) {
			throw new IOException("parcer, wrong message size: " + size);
		}
		
		final Accumulator acc = new Accumulator();
		EpMessage m = new EpMessage(type);
		int subSize;
		int subType = 0;
		byte[] tmp = null;
		int read = 0;
		// Each pass consumes a 4-byte tag and length, then the payload; the check below stops a
		// field from reaching past size.
		while (size - read > 0) {
			// Masking after the shift strips sign extension, so tag bytes 0x00 0x0B give 11 and
			// length bytes 0xFF 0xFF give 65535.
			subType = body[read + 0] << 8  & 0x0000ff00;
			subType |= body[read + 1] << 0 & 0x000000ff;
			subSize = body[read + 2] << 8  & 0x0000ff00;
			subSize |= body[read + 3] << 0 & 0x000000ff;
			read += 4;
			if (read + subSize > size) {
				System.out.println("size: " + subSize);
				System.out.println("read: " + read);
				throw new IOException("wrong subtype size: " + size);
			}

			tmp = new byte[subSize];
			System.arraycopy(body, read, tmp, 0, tmp.length);
			read += subSize;
			// Tags: 1 data, 2 sender, 3 receiver, 4 description, 7 subtype, 8 ecode, 9 lcode, 10
			// ts, 11 id; any other tag is skipped after its payload is read.
			if (subType == 1) {
				// data - we read multiple parts
				acc.chunks.add(tmp);
				acc.size += tmp.length;
			} else {
				if (subType == 11) {
					m.set_id(new String(tmp, CHARSET));
				} else if (subType == 2) {
					m.set_sender(new String(tmp, CHARSET));
				} else if (subType == 3) {
					m.set_receiver(new String(tmp, CHARSET));
				} else if (subType == 9) {
					m.set_lcode(ByteCodec.bytesToLong(tmp));
				} else if (subType == 8) {
					m.set_ecode(ByteCodec.bytesToInt(tmp));
				} else if (subType == 7) {
					m.set_subtype(ByteCodec.bytesToInt(tmp));
				} else if (subType == 10) {
					m.set_ts(ByteCodec.bytesToLong(tmp));
				} else if (subType == 4) {
					m.set_description(tmp);
				}
			}
		}
		// Data is set only if a tag 1 field appeared, so a frame with no chunks leaves data null,
		// while one empty chunk yields an empty array.
		if (acc.chunks.size() > 0) {
			m.set_data(acc.concat());
		}
		return m;
	}
	
	/**
	 * Reads the 8-byte header, then fields until the running count reaches size. The count starts
	 * at 8 because size, as written by encode, includes the header.
	 */
	@Override
	public EpMessage read(InputStream is) throws IOException {
		int b = (byte) is.read();
		if (b == -1) {
			System.err.println("parcer, end of the stream");
		}
		byte[] type_b = new byte[4];
		byte[] size_b = new byte[4];
		type_b[0] = (byte) b;
		type_b[1] = (byte) is.read();
		type_b[2] = (byte) is.read();
		type_b[3] = (byte) is.read();
		
		size_b[0] = (byte) is.read();
		size_b[1] = (byte) is.read();
		size_b[2] = (byte) is.read();
		size_b[3] = (byte) is.read();
		
		int type = ByteCodec.bytesToInt(type_b);
		int size = ByteCodec.bytesToInt(size_b);

		// Sizes that are negative, from a high bit in the size bytes, or above maxSize are refused
		// before any field is read.
		if(size < 0 || size > maxSize) {
			throw new IOException("parcer, wrong message size: " + size);
		}
		
		final Accumulator acc = new Accumulator();
		EpMessage m = new EpMessage(type);
		int subSize;
		int subType = 0;
		byte[] tmp = null;
		int read = 8;
		while (size - read > 0) {
			subType = (readByte(is) & 0xff) << 8;
			subType |= (readByte(is) & 0xff) << 0;
			subSize = (readByte(is) & 0xff) << 8;
			subSize |= (readByte(is) & 0xff) << 0;
			read += 4;
			// The count moves past the payload before it is read, so an overrun is caught before
			// tmp is allocated. With a frame size of 20, a count of 8 and a field length of 10,
			// the count becomes 22 and the read throws.
			read += subSize;
			if (read > size) {
				throw new IOException("wrong subtype size: " + size);
			}

			tmp = new byte[subSize];
			for (int i = 0; i < tmp.length; i ++) {
				tmp[i] = (byte) readByte(is);
			}
			// Same tag mapping as in decodeBody.
			if (subType == 1) {
				// data - we read multiple parts
				acc.chunks.add(tmp);
				acc.size += tmp.length;
			} else {
				if (subType == 11) {
					m.set_id(new String(tmp, CHARSET));
				} else if (subType == 2) {
					m.set_sender(new String(tmp, CHARSET));
				} else if (subType == 3) {
					m.set_receiver(new String(tmp, CHARSET));
				} else if (subType == 9) {
					m.set_lcode(ByteCodec.bytesToLong(tmp));
				} else if (subType == 8) {
					m.set_ecode(ByteCodec.bytesToInt(tmp));
				} else if (subType == 7) {
					m.set_subtype(ByteCodec.bytesToInt(tmp));
				} else if (subType == 10) {
					m.set_ts(ByteCodec.bytesToLong(tmp));
				} else if (subType == 4) {
					m.set_description(tmp);
				}
			}
		}

		if (acc.chunks.size() > 0) {
			m.set_data(acc.concat());
		}

		return m;
	}

	/**
	 * First sums the size of every field that will be written, then writes the header and the
	 * fields, so the sums must match the writes below exactly. For example, type 5, id "ab" and
	 * the default nonzero lcode give meta_size 6 + 12 = 18 and a size of 26.
	 */
	@Override
	public byte[] encode(EpMessage m) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int type = m.get_type();
		String id = m.get_id();
		int meta_id_size = 0;
		int meta_size = 0;
		if(id != null) {
			meta_id_size = id.getBytes(CHARSET).length;
			meta_size += 4 + meta_id_size;
		}
		
		String sender = m.get_sender();
		int meta_sender_size = 0;
		if(sender != null) {
			meta_sender_size = sender.getBytes(CHARSET).length;
			meta_size += 4 + meta_sender_size;
		}
		String receiver = m.get_receiver();
		int meta_receiver_size = 0;
		if(receiver != null) {
			meta_receiver_size = receiver.getBytes(CHARSET).length;
			meta_size += 4 + meta_receiver_size;
		}
		// ecode, subtype, lcode and ts count only when nonzero, matching the writes below: 4
		// header bytes plus 4 payload bytes for an int, or plus 8 for a long.
		if(m.get_ecode() != 0) 
			meta_size += 8;
		if(m.get_subtype() != 0) 
			meta_size += 8;
		if(m.get_lcode() != 0l) 
			meta_size += 12;
		if(m.get_ts() != 0l) 
			meta_size += 12;
		int body_size = 0;
		if(m.get_data() != null) 
		{
			// The chunk count rounds up: 70000 bytes give 69999 / 65535 + 1 = 2 chunks and a
			// body_size of 70008. An empty array gives -1 / 65535 + 1 = 1, since integer division
			// truncates toward zero, which matches the single empty chunk that writeChunks emits.
			int nchunks = (m.get_data().length - 1) / MAX_CHUNK_SIZE + 1;
			if(m.get_data() != null) body_size += m.get_data().length;
			body_size += 4 * nchunks;

		}
		if(m.get_description() != null) 
			meta_size += 4 + m.get_description().length;
		
		int size = 8 + meta_size + body_size;
		// Header: type, then size, each with its high byte first.
		out.write( (type >> 24) & 0xff);
		out.write( (type >> 16) & 0xff);
		out.write( (type >> 8) & 0xff);
		out.write( (type >> 0) & 0xff);
		
		out.write( (size >> 24) & 0xff);
		out.write( (size >> 16) & 0xff);
		out.write( (size >> 8) & 0xff);
		out.write( (size >> 0) & 0xff);
		
		// Data goes first, then description, then the metadata fields.
		if(m.get_data() != null) writeChunks(m.get_data(), out);
		if(m.get_description() != null) {
			byte[] des_type = ByteCodec.shortsToBytes((short)4, (short)m.get_description().length);
			out.write(des_type);
			out.write(m.get_description());
		}
		if(id != null) {
			byte[] meta_id_type = ByteCodec.shortsToBytes((short)11, (short)meta_id_size);
			out.write(meta_id_type);
			out.write(m.get_id().getBytes(CHARSET));
		}
		if(sender != null) {
			byte[] meta_sender_type = ByteCodec.shortsToBytes((short)2, (short)meta_sender_size);
			out.write(meta_sender_type);
			out.write(m.get_sender().getBytes(CHARSET));
		}
		if(receiver != null) {
			byte[] meta_receiver_type = ByteCodec.shortsToBytes((short)3, (short)meta_receiver_size);
			out.write(meta_receiver_type);
			out.write(m.get_receiver().getBytes(CHARSET));
		}
		if(m.get_ecode() != 0) {
			byte[] ecode_type = ByteCodec.shortsToBytes((short)8, (short)4);
			byte[] ecode_data = ByteCodec.intToBytes(m.get_ecode());
			out.write(ecode_type);
			out.write(ecode_data);
		}
		if(m.get_subtype() != 0) {
			byte[] subtype_type = ByteCodec.shortsToBytes((short)7, (short)4);
			byte[] subtype_data = ByteCodec.intToBytes(m.get_subtype());
			out.write(subtype_type);
			out.write(subtype_data);
		}
		if(m.get_lcode() != 0l) {
			byte[] lcode_type = ByteCodec.shortsToBytes((short)9, (short)8);
			byte[] lcode_data = ByteCodec.longToBytes(m.get_lcode());
			out.write(lcode_type);
			out.write(lcode_data);
		}
		if(m.get_ts() != 0l) {
			byte[] ts_type = ByteCodec.shortsToBytes((short)10, (short)8);
			byte[] ts_data = ByteCodec.longToBytes(m.get_ts());
			out.write(ts_type);
			out.write(ts_data);
		}
		out.flush();
		return out.toByteArray();
	}
	/**
	 * Holds tag 1 payloads in arrival order along with their total length, so concat allocates the
	 * result once and copies each chunk right after the previous one.
	 */
	private static class Accumulator {
		public int size = 0;
		public LinkedList<byte[]> chunks = new LinkedList<>();

		public byte[] concat() {
			int pos = 0;
			byte[] result = new byte[size];
			for (int i = 0; i < chunks.size(); i++) {
				byte[] element = chunks.get(i);
				System.arraycopy(element, 0, result, pos, element.length);
				pos += element.length;
			}
			return result;
		}
	}
	/**
	 * Splits buf into tag 1 fields of at most MAX_CHUNK_SIZE bytes; 70000 bytes become a
	 * 65535-byte field followed by a 4465-byte field.
	 */
	public void writeChunks(byte[] buf, ByteArrayOutputStream bos) throws IOException {
		// The loop below would write nothing for an empty array. One zero-length field is written
		// here instead, so the decoder can tell empty data from absent data.
		if (buf.length == 0) {
			byte[] length = ByteCodec.shortsToBytes((short)1, (short) buf.length);
			bos.write(length);
			bos.write(buf);
			return;
		}

		for (int i = 0; i < buf.length; ) {
			int len = buf.length - i;
			if (len > MAX_CHUNK_SIZE) {
				len = MAX_CHUNK_SIZE;
			}
			byte[] size = ByteCodec.shortsToBytes((short)1, (short) len);
			byte[] sub = new byte[len];
			System.arraycopy(buf, i, sub, 0, len);
			bos.write(size);
			bos.write(sub);
			i += len;
		}
	}

	
}
