/*
 * Big-endian conversions between int, long and byte arrays, plus packing of the two 16-bit values
 * that open each MessageCodec field. Bytes go most significant first, so intToBytes(258) gives {0,
 * 0, 1, 2}, and bytesToInt of that array gives 258 back.
 */
package com.evnovo.ep_api.wire;

public class ByteCodec
{
    /**
     * Each byte is shifted into place and then masked, because Java bytes are signed and a byte
     * such as 0xFF would otherwise sign-extend into every higher bit. Only the first four elements
     * are read, and a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public static int bytesToInt(byte[] _bytes) {
        return  (_bytes[0] << 24) & 0xff000000 |
                (_bytes[1] << 16) & 0x00ff0000 |
                (_bytes[2] << 8) & 0x0000ff00 |
                (_bytes[3] << 0) & 0x000000ff;
    }
    public static byte[] intToBytes(int value) {
        byte[] _bytes = new byte[4];
        _bytes[3] = (byte) ((value >> 0) & 0xFF);
        _bytes[2] = (byte) ((value >> 8) & 0xFF);
        _bytes[1] = (byte) ((value >> 16) & 0xFF);
        _bytes[0] = (byte) ((value >> 24) & 0xFF);
        return _bytes;
    }
    
    /**
     * Works like bytesToInt over eight bytes. The cast to long comes before the shift, so shifts
     * of 32 and more are not taken modulo 32 as they would be on an int.
     */
    public static long bytesToLong(byte[] _bytes) {
    	  return ((long)_bytes[0] << 56) & 0xff00000000000000l |
    			  ((long)_bytes[1] << 48) & 0x00ff000000000000l |
    			  ((long)_bytes[2] << 40) & 0x0000ff0000000000l |
    			  ((long)_bytes[3] << 32) & 0x000000ff00000000l |
    			  ((long)_bytes[4] << 24) & 0x00000000ff000000l |
    			  ((long)_bytes[5] << 16) & 0x0000000000ff0000l |
    			  ((long)_bytes[6] << 8) & 0x000000000000ff00l |
    			  ((long)_bytes[7] << 0) & 0x00000000000000ffl;
    	}

    	public static byte[] longToBytes(long x) {
    	  byte[] bytes = new byte[8];
    	  bytes[7] = (byte) (x >> 0 & 0xffL);
    	  bytes[6] = (byte) (x >> 8 & 0xffL);
    	  bytes[5] = (byte) (x >> 16 & 0xffL);
    	  bytes[4] = (byte) (x >> 24 & 0xffL);
    	  bytes[3] = (byte) (x >> 32 & 0xffL);
    	  bytes[2] = (byte) (x >> 40 & 0xffL);
    	  bytes[1] = (byte) (x >> 48 & 0xffL);
    	  bytes[0] = (byte) (x >> 56 & 0xffL);
    	  return bytes;
    	}
    
    /**
     * Puts type in bytes 0 and 1 and size in bytes 2 and 3, high byte first; (4, 300) gives {0x00,
     * 0x04, 0x01, 0x2C}. A size of 65535 cast to short is -1, yet it still comes out as 0xFF 0xFF
     * and is read back as 65535.
     */
    public static byte[] shortsToBytes(short _type, short _size) {
        byte[] result = new byte[4];
        result[1] = (byte) (_type >> 0 & 0xff);
        result[0] = (byte) (_type >> 8 & 0xff);
        result[3] = (byte) (_size >> 0 & 0xff);
        result[2] = (byte) (_size >> 8 & 0xff);
        return result;
    }
}
