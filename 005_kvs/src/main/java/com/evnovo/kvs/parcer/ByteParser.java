/*
 * Converts between Java numbers and little-endian byte arrays, with the least significant byte at
 * index 0. It also holds a big-endian fixed-point reader, a mantissa helper and a demo that
 * encodes the current time and decodes it two ways for comparison.
 */
package com.evnovo.kvs.parcer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteParser {
    //
    // short
    //
    public static short bytes_to_short(byte[] b) {
        // Masking each shifted byte stops sign extension from leaking into the upper bits; for
        // {0x34, 0x12} the result is 0x1234.
        return  (short) ((b[1] << 8) & 0xFF00 | (b[0] << 0) & 0xFF);
    }

    public static byte[] short_to_bytes(short a) {
        byte[] b = new byte[2];
        b[0] = (byte) ((a >> 0) & 0xff);
        b[1] = (byte) ((a >> 8) & 0xff);
        return b;
    }

    //
    // int
    //
    public static int bytes_to_int(byte[] b) {
        // Reads only the first four bytes; a shorter array throws ArrayIndexOutOfBoundsException.
        return  (b[3] << 24) & 0xFF000000 |
                (b[2] << 16) & 0x00FF0000 |
                (b[1] << 8)  & 0x0000FF00 |
                (b[0] << 0)  & 0x000000FF;
    }

    public static byte[] int_to_bytes(int a) {
        byte[] b = new byte[4];
        b[0] = (byte) ((a >> 0) & 0xff);
        b[1] = (byte) ((a >> 8) & 0xff);
        b[2] = (byte) ((a >> 16) & 0xff);
        b[3] = (byte) ((a >> 24) & 0xff);
        return b;
    }

    //
    // long
    //
    public static long bytes_to_long(byte[] b) {
        // Each byte is widened to long before shifting, since an int shift by 32 or more would
        // wrap around; the mask then drops the sign bits that widening copies upward.
        long val
                = (((long)b[7])<<56) & 0xFF00000000000000L
                | (((long)b[6])<<48) & 0x00FF000000000000L
                | (((long)b[5])<<40) & 0x0000FF0000000000L
                | (((long)b[4])<<32) & 0x000000FF00000000L
                | (((long)b[3])<<24) & 0x00000000FF000000L
                | (((long)b[2])<<16) & 0x0000000000FF0000L
                | (((long)b[1])<<8)  & 0x000000000000FF00L
                | (((long)b[0])<<0)  & 0x00000000000000FFL;
        return  (long) val;
    }

    public static byte[] long_to_bytes(long a) {
        byte[] b = new byte[8];
        b[0] = (byte) ((a >> 0 ) & 0xFF);
        b[1] = (byte) ((a >> 8 ) & 0xFF);
        b[2] = (byte) ((a >> 16) & 0xFF);
        b[3] = (byte) ((a >> 24) & 0xFF);

        b[4] = (byte) ((a >> 32) & 0xFF);
        b[5] = (byte) ((a >> 40) & 0xFF);
        b[6] = (byte) ((a >> 48) & 0xFF);
        b[7] = (byte) ((a >> 56) & 0xFF);
        return b;
    }

    /**
     * Gives the same result as bytes_to_long by way of ByteBuffer: mark at position 0, put the
     * bytes, reset to 0 and read little-endian. An array shorter than 8 leaves zero high bytes,
     * and a longer one overflows the buffer.
     */
    private static long bytesToLong(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.mark();
        buffer.put(bytes);
        buffer.reset();
        return buffer.getLong();
    }

    //
    // double
    //
    public static double _4bytesToDouble(byte[] a) {

        // Big-endian, unlike the rest of the class: the four bytes form a signed int read as 16.16
        // fixed point. For example, {0,1,0x80,0} is 0x00018000 = 98304, and 98304 / 65536 = 1.5.
        int l
                = (((int)a[0])<<24) &0xFF000000
                | (((int)a[1])<<16) &0x00FF0000
                | (((int)a[2])<< 8) &0x0000FF00
                | (((int)a[3])<< 0) &0x000000FF;
        return (double) l / Math.pow(2, 16);
    }

    public static double getMantissa(double x) {
        // Dividing by 2 to the unbiased exponent scales a normal value's magnitude into [1, 2) and
        // keeps its sign; 12 has exponent 3, giving 1.5.
        int exp = Math.getExponent(x);
        return x / Math.pow(2, exp);
    }


    public static void main(String[] args) {

        // long
        long config_modifier = System.currentTimeMillis();
        System.out.println("time: " + config_modifier);

        byte[] b = long_to_bytes(config_modifier);
        System.out.println("time: " + bytes_to_long(b));

        System.out.println("time: " + bytesToLong(b));
    }

    private long bytesToLongLE(byte[] a, int startPos) throws IOException {
        long result = 0;

        for (int i=a.length; i!=0; i--) {
            result = (result << 8) | (a[i-1] & 0xff);
        }
        return result;
    }

    private int bytesToInt(byte[] a) {
        int l
                = (((int)a[0])<<24) &0xFF000000
                | (((int)a[1])<<16) &0x00FF0000
                | (((int)a[2])<< 8) &0x0000FF00
                | (((int)a[3])<< 0) &0x000000FF;
        return  l;
    }

}
