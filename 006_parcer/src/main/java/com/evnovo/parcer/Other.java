/*
 * Packs small headers and UUIDs into fixed-size byte arrays and back. A UUID is handled as its two
 * 64-bit halves: the little-endian pair writes the least significant half first with each half
 * byte-reversed, so the 16 bytes are the whole 128-bit value in reversed order, while the
 * big-endian pair writes the most significant half first, high byte first. Each decoder reads
 * exactly the first 16 bytes of its input, ignores any extra and throws on a shorter array.
 * _16_bytes_to_long_BE returns the two halves of the big-endian layout without building a UUID.
 */
package com.evnovo.parcer;

import java.util.UUID;

public class Other 
{					
	/**
	 * Two little-endian shorts, type in bytes 0–1 and size in bytes 2–3: type 1, size 0x0102 gives
	 * {1, 0, 2, 1}; the byte cast keeps the low 8 bits so no mask is needed.
	 */
	public static byte[] type_and_size( short type, short size )
	{
		byte[] a = new byte[4];
		a[0] = (byte) (type>>0);
		a[1] = (byte) (type>>8);
		a[2] = (byte) (size>>0);
		a[3] = (byte) (size>>8);
		return a;
	}
	
	/**
	 * Bytes 0–7 hold the least significant half and bytes 8–15 the most significant half, each
	 * lowest byte first, so uuid_from_bytes_LE must read them in the same order.
	 */
	public static byte[] uuid_to_bytes_LE( UUID uuid ) 
	{
		long ms = uuid.getMostSignificantBits();
		long ls = uuid.getLeastSignificantBits();

		int i = 0;
		byte[] a = new byte[16];
		a[i++] = (byte) (ls>>0);
		a[i++] = (byte) (ls>>8);
		a[i++] = (byte) (ls>>16);
		a[i++] = (byte) (ls>>24);
		a[i++] = (byte) (ls>>32);
		a[i++] = (byte) (ls>>40);
		a[i++] = (byte) (ls>>48);
		a[i++] = (byte) (ls>>56);

		a[i++] = (byte) (ms>>0);
		a[i++] = (byte) (ms>>8);
		a[i++] = (byte) (ms>>16);
		a[i++] = (byte) (ms>>24);
		a[i++] = (byte) (ms>>32);
		a[i++] = (byte) (ms>>40);
		a[i++] = (byte) (ms>>48);
		a[i++] = (byte) (ms>>56);

		return a;
	}
	public static UUID uuid_from_bytes_LE(byte[] b) 
	{
		int i = 0;
		// Each byte is widened to long and masked after the shift so that a negative byte does not
		// set all higher bits.
		long ls = 
				( (((long)b[i+7]<<56L)&0xff00000000000000L) | 
				(((long)b[i+6]<<48L)&0x00ff000000000000L) | 
				(((long)b[i+5]<<40L)&0x0000ff0000000000L) | 
				(((long)b[i+4]<<32L)&0x000000ff00000000L) |
				(((long)b[i+3]<<24L)&0x00000000ff000000L) | 
				(((long)b[i+2]<<16L)&0x0000000000ff0000L) | 
				(((long)b[i+1]<<8L )&0x000000000000ff00L) |
				(((long)b[i+0]<<0L )&0x00000000000000ffL) );
		
		 // Moves to the second 8-byte group, which holds the most significant half.
		 i += 8;
		 long ms = 
					( (((long)b[i+7]<<56L)&0xff00000000000000L) | 
					(((long)b[i+6]<<48L)&0x00ff000000000000L) | 
					(((long)b[i+5]<<40L)&0x0000ff0000000000L) | 
					(((long)b[i+4]<<32L)&0x000000ff00000000L) |
					(((long)b[i+3]<<24L)&0x00000000ff000000L) | 
					(((long)b[i+2]<<16L)&0x0000000000ff0000L) | 
					(((long)b[i+1]<<8L )&0x000000000000ff00L) |
					(((long)b[i+0]<<0L )&0x00000000000000ffL) );
	
		 // The UUID constructor takes the most significant half first, which is why ms and ls are
		 // swapped relative to reading order.
		 UUID uuid = new UUID(ms, ls);
		 return uuid;
	}

	/**
	 * Bytes 0–7 hold the most significant half, highest byte first, followed by the least
	 * significant half.
	 */
	public static byte[] uuid_to_bytes_BE( UUID uuid ) 
	{
		long ms = uuid.getMostSignificantBits();
		long ls = uuid.getLeastSignificantBits();
		
		int i = 0;
		byte[] a = new byte[16];
		a[i++] = (byte) (ms>>56);
		a[i++] = (byte) (ms>>48);
		a[i++] = (byte) (ms>>40);
		a[i++] = (byte) (ms>>32);
		a[i++] = (byte) (ms>>24);
		a[i++] = (byte) (ms>>16);
		a[i++] = (byte) (ms>>8);
		a[i++] = (byte) (ms>>0);

		a[i++] = (byte) (ls>>56);
		a[i++] = (byte) (ls>>48);
		a[i++] = (byte) (ls>>40);
		a[i++] = (byte) (ls>>32);
		a[i++] = (byte) (ls>>24);
		a[i++] = (byte) (ls>>16);
		a[i++] = (byte) (ls>>8);
		a[i++] = (byte) (ls>>0);

		
		return a;
	}
	
	public static UUID uuid_from_bytes_BE(byte[] b) 
	{
		int i = 0;
		// Bytes 0–7 form the most significant half, with b[0] as its top byte.
		long ms = 
			( (((long)b[i+0]<<56L)&0xff00000000000000L) | 
			(((long)b[i+1]<<48L)&0x00ff000000000000L) | 
			(((long)b[i+2]<<40L)&0x0000ff0000000000L) | 
			(((long)b[i+3]<<32L)&0x000000ff00000000L) |
			(((long)b[i+4]<<24L)&0x00000000ff000000L) | 
			(((long)b[i+5]<<16L)&0x0000000000ff0000L) | 
			(((long)b[i+6]<<8L )&0x000000000000ff00L) |
			(((long)b[i+7]<<0L )&0x00000000000000ffL) );
		 i += 8;
		 long ls = 
					( (((long)b[i+0]<<56L)&0xff00000000000000L) | 
					(((long)b[i+1]<<48L)&0x00ff000000000000L) | 
					(((long)b[i+2]<<40L)&0x0000ff0000000000L) | 
					(((long)b[i+3]<<32L)&0x000000ff00000000L) |
					(((long)b[i+4]<<24L)&0x00000000ff000000L) | 
					(((long)b[i+5]<<16L)&0x0000000000ff0000L) | 
					(((long)b[i+6]<<8L )&0x000000000000ff00L) |
					(((long)b[i+7]<<0L )&0x00000000000000ffL) );
	
		 UUID uuid = new UUID(ms, ls);
		 return uuid;
	}
	
	/**
	 * Returns {most significant half, least significant half} from the same layout that
	 * uuid_from_bytes_BE reads.
	 */
	public static long[] _16_bytes_to_long_BE( byte[] b ) 
	{
		int i = 0;
		long[] l = new long[2];
		
		l[0] = (long) 
				( (((long)b[i+0]<<56L)&0xff00000000000000L) | 
				(((long)b[i+1]<<48L)&0x00ff000000000000L) | 
				(((long)b[i+2]<<40L)&0x0000ff0000000000L) | 
				(((long)b[i+3]<<32L)&0x000000ff00000000L) |
				(((long)b[i+4]<<24L)&0x00000000ff000000L) | 
				(((long)b[i+5]<<16L)&0x0000000000ff0000L) | 
				(((long)b[i+6]<<8L )&0x000000000000ff00L) |
				(((long)b[i+7]<<0L )&0x00000000000000ffL) );
		
		 i += 8;
		 l[1] = (long)
				( (((long)b[i+0]<<56L)&0xff00000000000000L) | 
				(((long)b[i+1]<<48L)&0x00ff000000000000L) | 
				(((long)b[i+2]<<40L)&0x0000ff0000000000L) | 
				(((long)b[i+3]<<32L)&0x000000ff00000000L) |
				(((long)b[i+4]<<24L)&0x00000000ff000000L) | 
				(((long)b[i+5]<<16L)&0x0000000000ff0000L) | 
				(((long)b[i+6]<<8L )&0x000000000000ff00L) |
				(((long)b[i+7]<<0L )&0x00000000000000ffL) );
		
		return l;
	}
	
}
