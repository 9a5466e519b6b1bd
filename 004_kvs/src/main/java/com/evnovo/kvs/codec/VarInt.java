/*
 * Encodes and decodes integers as varints, where each byte carries seven value bits and its top
 * bit (0x80) marks that another byte follows. encodeVarint and the readers emit and consume the
 * low seven bits first, while the MsbFirst and BigEndian variants put the high group first.
 * varintSize fixes the byte count, so the readers stop on the first byte with a clear top bit.
 * ZigZag mapping turns small negative numbers into small unsigned codes before encoding. The
 * remaining static methods only print results for manual checks.
 */
package com.evnovo.kvs.codec;

import com.evnovo.parcer.ByteParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VarInt {
	
	/**
	 * Maps signed values so that 0, -1, 1, -2 become 0, 1, 2, 3, because (t >> 63) is all ones
	 * only for negatives; e.g. -1 gives -2 ^ -1 = 1.
	 */
	public static long zigZagEncode(long t) {
		return (t << 1) ^ (t >> 63);
	}

    /**
     * Undoes zigZagEncode: the low bit picks whether to flip all bits, so 1 becomes 0 ^ -1 = -1.
     */
    public static long zigZagDecode(long t) {
        return (t >>> 1) ^ -(t & 1);
    }

	/**
	 * Consumes bytes from the buffer's current position and leaves the position just past the
	 * varint; e.g. 0xAC 0x02 gives 44 | (2 << 7) = 300.
	 */
	public static long readVarint(ByteBuffer buf) {

		long result = 0;
		byte b = buf.get();
		result |= b & 0x7F;		
		int shift = 7;
		
		while ((b & 0x80) != 0) {

            b = buf.get();
            result |= (long) (b & 0x7F) << shift;
            shift += 7;
        }
		    	
		return result;
	}
	
	/**
	 * The offset is a local copy, so callers learn the consumed length only through varintSize.
	 */
	private static long readVarintAt(byte[] b, int offset) {
		
		long result = 0;
		result |= b[offset] & 0x7F;		
		int shift = 7;
		
		while ((b[offset] & 0x80) != 0) {
            offset++;
            result |= (long) (b[offset] & 0x7F) << shift;
            shift += 7;
		}
		    	
		return result;
	}

	
	private static long readVarintAtOffset(byte[] b, int offset) {
		
		long result = 0;
		result |= b[offset] & 0x7F;		
		int shift = 7;
		
		while ((b[offset] & 0x80) != 0) {
            offset++;
            result |= (long) (b[offset] & 0x7F) << shift;
            shift += 7;
		}
		    	
		return result;
	}

	public static byte[] encodeVarint(long n) {
		
		// Negative input has no leading zeros and so takes ten bytes.
		byte[] b = new byte[varintSize(n)];
		
		// Every byte but the last gets the continuation bit; the last byte holds the remaining
		// high bits with its top bit clear.
		for(int i=0; i< (b.length-1); i++) {						
			b[i] = (byte) (n & 0x7F);
			b[i] |= 0x80;			
			n >>= 7;
		}
		
		b[b.length-1] = (byte) (n & 0x7F);
		
		return b;		
	}
	
	public static int varintSize(long n) {		
		// Rounds the count of significant bits up to whole 7-bit groups: 300 has 9 bits, so (9 +
		// 6) / 7 = 2; 127 needs 1 byte and 128 needs 2.
		int size = (64 - Long.numberOfLeadingZeros(n) + 6) / 7;
		// Zero has no significant bits but still needs one byte.
		if(size == 0) size = 1;		
		return size;
	}
	
	private static byte[] encodeVarintMsbFirst(long n) {
		
		int size = (64 - Long.numberOfLeadingZeros(n) + 6) / 7;
		if(size == 0) size = 1;
		byte[] b = new byte[size];
		int o = size-1;
		
		// Fills from the end, so the low group lands last without a flag; 300 becomes 0x82 0x2C.
		for(int i=o; i>=0; i--) {
			
			int x = (int) (n & 0x7F);
			if(i != o) {
				x |= 0x80;
			}
			
			b[i] = (byte) x;
			
			n >>>= 7;
		}
		
		return b;		
	}
	
	private static long readVarintBigEndianAt(byte[] b, int offset) {
		
		long result = 0;
		result |= b[offset] & 0x7F;		

		while ((b[offset] & 0x80) != 0) {
            offset++;
            // Shifts earlier groups up, so the first byte read ends up most significant; 0x82 0x2C
            // gives (2 << 7) | 44 = 300.
            result = result << 7;
            result = result | (b[offset] & 0x7F);            
		}		    	
			
		return result;
	}
	
	private static long zigZagEncode32(long t) {
		// Takes the sign from bit 31, the int sign bit.
		return (t << 1) ^ (t >> 31);
	}
	
	private static byte[] encodeVarintLittleEndian(long n) {
		
		int size = (64 - Long.numberOfLeadingZeros(n) + 6) / 7;
		if(size == 0) size = 1;		
		byte[] b = new byte[size];
		
		int shift = 0;
		for(int i=0; i< (b.length-1); i++) {						
			// Shifts a copy by a growing amount instead of changing n, giving the same bytes as
			// encodeVarint.
			b[i] = (byte) ((n >> shift) & ((long) 0x7f));
			b[i] |= 0x80;			
			shift += 7;
		}
		
		b[b.length-1] = (byte) ((n >> shift) & (long) 0x7f);
		
		return b;		
	}
	
	private static byte[] encodeVarintMsbFirstAlt(long n) {
		
		int size = (64 - Long.numberOfLeadingZeros(n) + 6) / 7;
		if(size == 0) size = 1;
		byte[] b = new byte[size];

		int o = size-1;
		
		for(int i=o; i>=0; i--) {
			
			int x = (int) (n & 0x7F);
			if(i != o) {
				x |= 0x80;
			}
			
			b[i] = (byte) x;
			
			n >>>= 7;
		}		
		return b;		
	}	
	
	private static long readVarintMsbFirst(byte[] b) {
		long result = 0;
		// Stops at the first byte without the continuation bit, or at the end of the array.
		for(int i=0; i < b.length; i++) {
			int v = b[i] & 0xff;
			result = result << 7;	
			result |= v & 0x7F;
			if((v & 0x80) == 0) {
				break;
			} 
		}
		return result;
	}
	
	// test
	private static void selfTestNegativeOne() {

		// -1 fills all ten bytes.
		byte[] b = encodeVarint(-1);
		long l = readVarintAt(b, 0);	
		
		System.out.println("n: " + l);
		System.out.println("n: " + Long.toHexString(l));		
	}	
	
	// test
	private static void selfTestZigZag() {

		long n = -8070450532247928833L;
		long zig = zigZagEncode(n);
		byte[] b = encodeVarint(zig);				
		long l = zigZagDecode(readVarintAt(b, 0));		
		
		System.out.println("n: " + l);
		System.out.println("n: " + Long.toHexString(l));		
	}
	
	// test
	private static void selfTestIntBits() {
		final int n = 61695;
		System.out.println("n: " + Integer.toBinaryString(n));
		System.out.println("n: " + n);
		
		byte b[] =  encodeVarintMsbFirstAlt((long) n);
		byte b5[] =  encodeVarint((long) n);
		// Decodes the same low-first bytes with both the high-first and the low-first reader so
		// that both results are printed.
		long x = readVarintMsbFirst(b5);
		long x2 = readVarintAt(b5, 0);
		
		for(int i=0; i<b5.length; i++) {
			int a = b5[i] & 0xff;
			System.out.println("55555: " + Integer.toBinaryString(a));
		}
		for(int i=0; i<b.length; i++) {
			int a = b[i] & 0xff;
			System.out.println("zzzz: " + Integer.toBinaryString(a));
		}
		
		System.out.println("b len: " + b.length);
		System.out.println("b5 len: " + b5.length);
		System.out.println("x dec: " + x);
		System.out.println("x dec: " + Long.toBinaryString(x2));
		System.out.println("x dec: " + x2);	
		
		// test bytebuffer int endianess:
		byte[] intBa = ByteParser.int_to_bytes(123456);
		ByteBuffer bb = ByteBuffer.wrap(intBa);
		System.out.println("bb.order(): " + bb.order());
		bb.order(ByteOrder.LITTLE_ENDIAN);
		System.out.println("bb.order(): " + bb.order());

		// The int view takes the little-endian order set just above, so the four bytes are read
		// least significant first.
		int caca = bb.asIntBuffer().get();
		System.out.println("iiii: " + caca);
	
	}
	
	private void selfTestSequence() {
				
		long x;
		for(int i=0; i<21; i++) {
			long n = i;
			x = zigZagEncode(n);
			System.out.println("x: " + x + "\t" + n);
			long l = zigZagDecode(x);
			System.out.println("x dec: " + l);
			// Round-trips 0 through 20 and fails at once on any mismatch.
			if(l != n) {
				throw new RuntimeException("error decoding");
			}
		}
		
		x = zigZagDecode(zigZagEncode(20));
		System.out.println("x: " + x);
		
		x = zigZagEncode(250);
		System.out.println("x: " + x);
		x = 500;
		System.out.println("x: " + Integer.toBinaryString((int) x));

		long l = 2147483647;
		l = zigZagDecode(zigZagEncode(Integer.MIN_VALUE));
		System.out.println("r: " + l);		

		int z = 127;		
		int w = 128;
		System.out.println("a: " + Integer.toBinaryString(z));
		System.out.println("a: " + Integer.toBinaryString(w));
	}
	
	private static void selfTestLargeInt() {
		final int n = 1234567890;
		System.out.println("n: " + Integer.toBinaryString(n));
		System.out.println("n: " + n);
		// 1234567890 has 31 significant bits, so it encodes to five bytes and is read back by both
		// readers.
		byte[] b = encodeVarint(n);			
		long r = readVarintAt(b, 0);		
		System.out.println("r1: " + r);
		System.out.println("b5.length: " + b.length);
		ByteBuffer bb = ByteBuffer.wrap(b);		
		r = readVarint(bb);
		System.out.println("r2: " + r);
	}
	
	public static void main(String[] args) {
		// test
		byte[] b = encodeVarint(0);
		// Zero still encodes to a single byte.
		System.out.println("len : " + b.length);
		System.out.println("len : " + b[0]);	
		
		selfTestLargeInt();
	}
	
	
}
