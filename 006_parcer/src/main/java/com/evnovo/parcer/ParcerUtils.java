/*
 * Shared text and value helpers: UTF-8 encoding and decoding that print the stack trace and return
 * null on any failure, a converter from Integer, Long or String to bytes, and a decoder for
 * zero-terminated UTF-8 buffers.
 */
package com.evnovo.parcer;

import java.util.Arrays;

public class ParcerUtils 
{
	/**
	 * A public mutable charset name used by every encode and decode here and in TDataParcer; an
	 * unknown name makes them return null.
	 */
	public static String UTF8 = "UTF-8";
	public static byte[] get_bytes_utf8( String s )
	{	
		try 
		{
			byte[] a = s.getBytes(UTF8);
			return a;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public static String get_string_utf8(byte[] a) 
	{
		try 
		{
			return new String( a, UTF8 );
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Integer and Long both become 8 little-endian bytes; a String becomes its UTF-8 bytes with no
	 * length prefix.
	 */
	public static byte[] value_to_bytes(Object value)
	{
		if( value instanceof Integer )
		{	
			Integer v = (Integer) value;
			return ByteParser.long_to_bytes( (int)v );
		}
		else if( value instanceof Long )
		{	
			Long v = (Long) value;
			return ByteParser.long_to_bytes( v );
		}
		else if( value instanceof String )
		{
			String v = (String) value;
			return get_bytes_utf8( v );
		}
		else
		 throw new RuntimeException("unknown type value");		
	}
	
	/**
	 * Stops at the first zero byte: for "12345678" with byte 3 zeroed, len counts to 4 on the
	 * zero, is stepped back to 3, and the result is "123"; with no zero, the whole array is
	 * decoded.
	 */
	public static String bytes_to_string( byte[] utf8 ) 
	{		
		int len = 0;
		for( int i=0; i< utf8.length; i++ )
		{
			if( utf8[len++]==0 ) 
			{ --len; break; }
		}		
		byte[] b = new byte[len];
		System.arraycopy(utf8, 0, b, 0, len );
		 
		String s = get_string_utf8(b);
		return s;
	}

	public static void main(String[] args) 
	{
		String s1 = "123456789".substring(0, 8 );
		byte[] b = get_bytes_utf8(s1);
		System.out.println(""+ Arrays.toString(b) );
		System.out.println(get_string_utf8(b));
		
		b[3] = 0;	
		System.out.println(ParcerUtils.bytes_to_string(b));
	}
}
