/*
 * A cursor-based binary writer and reader over one byte array, where idx is the position shared by
 * every read and write and advanced by each of them. A writer starts from a size and grows through
 * extend, while a reader wraps an existing array; multi-byte numbers use the little-endian layout
 * of ByteParser. Strings and byte arrays are written as a 4-byte length followed by the data, and
 * reads must follow the same sequence of types as the writes. Reads do no bounds checks, so
 * reading past the end throws ArrayIndexOutOfBoundsException.
 */
package com.evnovo.parcer;

public class TDataParcer 
{	
	/**
	 * Can be longer than the written data until trim runs, and is replaced on growth, so a
	 * reference taken before later writes may be stale.
	 */
	public byte[] buf; 
	public int idx = 0; 
		
	public TDataParcer(int size)
	{
		buf = new byte[size]; 
	}

	public TDataParcer(byte[] data)
	{
		buf = data;
	}

	public static TDataParcer create_reader(byte[] data) 
	{
		return new TDataParcer(data);
	}

	public int get_mark() 
	{
		return idx;
	}

	/**
	 * Moves the position for the next read or write; a later growth copies only bytes before idx,
	 * so anything beyond a rewound mark is lost then.
	 */
	public void set_mark( int idx ) 
	{
		this.idx = idx;
	}

	public void write_boolean( boolean b ) 
	{
		int s = (b == true) ? 1 : 0;
		write_byte((byte)s);
	}
	public boolean read_boolean() 
	{
		byte s = read_byte();
		// Any positive byte is true; zero and negative bytes are false.
		if( s>0 ) return true;		
		return false;
	}

	
	public void write_byte( byte a )
	{
		extend(1);
		buf[idx++] = a;		
	}
	public byte read_byte() 
	{		
		return buf[idx++];
	}


	public void write_short( short a )
	{
		extend(2);
		byte[] b = ByteParser.short_to_bytes(a);
		buf[idx++] = b[0];
		buf[idx++] = b[1];
	}	
	public short read_short() 
	{		
		byte[] b = new byte[2];		
		for(int i=0;i<b.length;i++ ) 
			b[i] = buf[idx++];
				
		short r = ByteParser.bytes_to_short(b);
		return r;
	}

	public void write_int( int a )
	{
		extend(4);
		byte[] b = ByteParser.int_to_bytes(a);
		buf[idx++] = b[0];
		buf[idx++] = b[1];
		buf[idx++] = b[2];
		buf[idx++] = b[3];
	}
	
	public int read_int() 
	{		
		byte[] b = new byte[4];		
		for(int i=0;i<b.length;i++ ) 
			b[i] = buf[idx++];
				
		int r = ByteParser.bytes_to_int(b);
		return r;
	}

	public void write_long( long a )
	{
		extend(8);
		byte[] b = ByteParser.long_to_bytes(a);
		buf[idx++] = b[0];
		buf[idx++] = b[1];
		buf[idx++] = b[2];
		buf[idx++] = b[3];		
		buf[idx++] = b[4];
		buf[idx++] = b[5];
		buf[idx++] = b[6];
		buf[idx++] = b[7];
	}
	
	public long read_long() 
	{		
		byte[] b = new byte[8];		
		for(int i=0;i<b.length;i++ ) 
			b[i] = buf[idx++];
				
		long r = ByteParser.bytes_to_long(b);
		return r;
	}

	public void write_float( float a )
	{
		int i = Float.floatToIntBits(a);
		write_int( i );
	}
	
	public float read_float() 
	{		
		int i = read_int();		
		return Float.intBitsToFloat(i);
	}
	
	public void write_double( double a )
	{
		long l = Double.doubleToLongBits(a);
		write_long(l);
	}
	
	public double read_double() 
	{		
		long l = read_long();		
		return Double.longBitsToDouble(l);
	}

	
	private void write_string_OLD( String s )
	{
		try 
		{
			byte[] b = s.getBytes(ParcerUtils.UTF8);
			write_byte_array(b);			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}

	private String read_string_OLD() 
	{
		try 
		{
			byte[] b =  read_byte_array();
			return new String(b,ParcerUtils.UTF8);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null string is written with the null marker of write_byte_array, so read_string returns
	 * null for it.
	 */
	public void write_string( String s )
	{
		try 
		{
			byte[] b = null;
			if( s!=null)
				b = s.getBytes(ParcerUtils.UTF8);			
			write_byte_array(b);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public String read_string() 
	{
		try 
		{
			String s = null;
			byte[] b =  read_byte_array();
			if( b!=null)
				s = new String(b, ParcerUtils.UTF8);
			return s;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Null is written as the length Integer.MIN_VALUE with no data, which keeps it distinct from
	 * an empty array of length 0.
	 */
	public void write_byte_array( byte[] a )
	{
		if( a==null )
		{ 
			write_int(Integer.MIN_VALUE);
			return;
		}
		int len = a.length;
		write_int(len);
		
		extend(len);				
		System.arraycopy(a, 0, buf, idx, len);
		idx += len;
	}

	public byte[] read_byte_array() 
	{

		int len = read_int();
		
		// A length of 0 yields an empty array; any other negative length makes the allocation
		// below throw.
		if( len == Integer.MIN_VALUE )
			return null;
		
		byte[] result = new byte[len];
		System.arraycopy(buf, idx, result, 0, len);
		
		idx += len;
		return result;
	}

	private void write_byte_array_OLD( byte[] a )
	{
		int len = a == null ? 0 : a.length;
		write_int(len);
		
		extend(len);		
		if( a!=null)
			System.arraycopy(a, 0, buf, idx, a.length);
		idx += len;
	}

	private byte[] read_byte_array_OLD() 
	{
		byte[] result = null;
		int len = read_int();
		if( len > 0 )
		{
			result = new byte[len];
			System.arraycopy(buf, idx, result, 0, len);
		}			
		else			
			result = new byte[0];			
		idx += len;
		return result;
	}

	/**
	 * Writes raw bytes with no length prefix; the reader must already know the size and use get
	 * with an array of that length.
	 */
	public void put( byte[] a )
	{
		if( a==null ) throw new NullPointerException();
		
		int len = a.length;
		extend(len);		
		System.arraycopy(a, 0, buf, idx, len);
		idx += len;
	}

	public void get( byte[] a )
	{
		System.arraycopy(buf, idx, a, 0, a.length);
		idx += a.length;
	}
				
	
	/**
	 * Grows only when fewer than n bytes remain after idx; for a 4-byte buffer at idx 4, write_int
	 * calls extend(4) and gets (4 + 4) * 2 = 16 bytes, and a zero-size writer reaches 2 bytes on
	 * its first write_byte.
	 */
	private void extend(int n) 
	{
		if( n <= buf.length-idx )
			return;
		
		int new_size  = (buf.length + n) * 2;
		byte[] nb = new byte[new_size];
		// Only bytes before idx are copied into the larger array.
		System.arraycopy(buf, 0, nb, 0, idx);
		
		buf = nb;
	}
	
	private void extend_OLD(int n) 
	{
		if( n < buf.length-idx )
			return;
		
		int new_size = buf.length + 2*n;
		byte[] nb = new byte[new_size];
		System.arraycopy(buf, 0, nb, 0, idx);
		
		buf = nb;
	}

	/**
	 * Cuts buf to the first idx bytes so that buf holds exactly what was written.
	 */
	public void trim() 
	{
		if( idx < buf.length )
		{
			byte[] nb = new byte[idx];			
			System.arraycopy(buf, 0, nb, 0, idx);
			buf = nb;
		}
	}
			
	private byte[] concat( byte[] a, byte[] b)
	{
		byte[] r = new byte[a.length+b.length];

		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
	
}
