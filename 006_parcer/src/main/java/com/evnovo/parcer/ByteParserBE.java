/*
 * Big-endian counterparts of the little-endian converters: index 0 holds the most significant
 * byte, so {0x12, 0x34} decodes to the short 0x1234 and int_to_bytes(0x01020304) yields {1, 2, 3,
 * 4}. Each encoder writes from the last index downward and each decoder masks every shifted byte
 * so that negative bytes do not sign-extend. main round-trips the current time through
 * long_to_bytes and both long decoders, which must agree.
 */
package com.evnovo.parcer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteParserBE 
{					
	public static short bytes_to_short( byte[] b )
	{
		short r =  (short) (
				((b[0]<<8)&0xff00) | 
				((b[1]<<0)&0xff) );
		return r;
	}
	public static byte[] short_to_bytes( short a )
	{
		byte[] b = new byte[2];		
		b[1] = (byte) (((a>>0)&0xff));
		b[0] = (byte) (((a>>8)&0xff));	
		return b;
	}																									
	public static int bytes_to_int( byte[] b )
	{
		int r =  (int) (
				((b[0]<<24)&0xff000000) | 
				((b[1]<<16)&0x00ff0000) | 
				((b[2]<<8) &0x0000ff00)|
				((b[3]<<0) &0x000000ff) );
		return r;
	}						
	public static byte[] int_to_bytes( int a )
	{
		byte[] b = new byte[4];
		b[3] = (byte) ((a>>0)&0xff);
		b[2] = (byte) ((a>>8)&0xff);
		b[1] = (byte) ((a>>16)&0xff);
		b[0] = (byte) ((a>>24)&0xff);	
		return b;
	}	
	public static long bytes_to_long( byte[] b )
	{
		long r =  (
		(((long)b[0]<<56L)&0xff00000000000000L) | 
		(((long)b[1]<<48L)&0x00ff000000000000L) | 
		(((long)b[2]<<40L)&0x0000ff0000000000L) | 
		(((long)b[3]<<32L)&0x000000ff00000000L) |				
		(((long)b[4]<<24L)&0x00000000ff000000L) | 
		(((long)b[5]<<16L)&0x0000000000ff0000L) | 
		(((long)b[6]<<8L )&0x000000000000ff00L) |
		(((long)b[7]<<0L )&0x00000000000000ffL) );
		return r;
	}	
	public static byte[] long_to_bytes( long a )
	{
		byte[] b = new byte[8];
		b[7] = (byte) ((a>>0)&0xff);
		b[6] = (byte) ((a>>8)&0xff);
		b[5] = (byte) ((a>>16)&0xff);
		b[4] = (byte) ((a>>24)&0xff);		
		b[3] = (byte) ((a>>32)&0xff);
		b[2] = (byte) ((a>>40)&0xff);		
		b[1] = (byte) ((a>>48)&0xff);
		b[0] = (byte) ((a>>56)&0xff);	
		return b;
	}
	/**
	 * With fewer than 8 input bytes the unwritten tail stays zero and ends up as the low bytes of
	 * the result; more than 8 make put throw.
	 */
	private static long bytesToLong( byte[] bytes ) 
	{
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.BIG_ENDIAN);
		buffer.mark();
		buffer.put( bytes );
		buffer.reset();
		return buffer.getLong();
	}


	/**
	 * Same 16.16 fixed-point read as in the little-endian class: four big-endian bytes as a signed
	 * int divided by 65536, so {0, 2, 0x40, 0} gives 2.25.
	 */
	public static double _4bytesToDouble( byte[] b ) 
	{
		long a =  (int) (
			((b[0]<<24)&0xff000000) | 
			((b[1]<<16)&0x00ff0000) | 
			((b[2]<<8) &0x0000ff00)|
			((b[3]<<0) &0x000000ff) );
		double d = a/Math.pow(2,16);
		return d;
	}
	
	/**
	 * Returns x over 2^exponent, e.g. -12 gives -1.5.
	 */
	public static double getMantissa( double x )
	{		
		int xP = Math.getExponent(x);
		double y =  x / Math.pow(2d, (double)xP);
		return y;
	}


	public static void main(String[] args) 
	{
		long time = System.currentTimeMillis();
		System.out.println("time: "+time);
		byte[] bt = long_to_bytes(time);
		System.out.println("time: "+bytes_to_long(bt) );
		System.out.println("time: "+bytesToLong(bt) ); 
	}

	/**
	 * Despite this class's byte order, this loop is little-endian: b[0] ends as the lowest byte.
	 */
	private long bytesToLongLE(byte[] b, int n) throws IOException 
	{
	    long result = 0;
	    for (int i = b.length; i !=0; )
	    {
	        result <<= 8;
	        result |= (b[--i] & 0xff);
	    }
	    return result;
	}

	private int bytesToInt( byte[] b ) 
	{
		int r =  (int) (
				((b[0]<<24)&0xff000000) | 
				((b[1]<<16)&0x00ff0000) | 
				((b[2]<<8) &0x0000ff00)|
				((b[3]<<0) &0x000000ff) );
		return r;
	}

}
