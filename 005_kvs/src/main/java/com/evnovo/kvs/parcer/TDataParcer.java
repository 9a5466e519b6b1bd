/*
 * Serializes values into a growable byte array and reads them back, using one cursor, idx, for
 * both directions. Writers call extend to make room and then store at idx, numbers in ByteParser's
 * little-endian layout. Byte arrays and strings are stored behind a 4-byte length. Readers take
 * bytes at idx with no bounds checks. Since reads and writes share idx, written data is read back
 * only after set_mark moves the cursor to where it started, and trim cuts the array to the written
 * length.
 */
package com.evnovo.kvs.parcer;

public class TDataParcer {
    public static TDataParcer create_reader(byte[] buf) {
        return new TDataParcer(buf);
    }

    public int idx;
    /**
     * Starts as the array given to the constructor, not a copy, and is replaced by a new, larger
     * array whenever extend grows it.
     */
    public byte[] buf;

    public TDataParcer(int size) {
        this.buf = new byte[size];
    }

    public TDataParcer(byte[] buf) {
        this.buf = buf;
    }

    public int get_mark() {
        return idx;
    }

    /**
     * Moving the cursor affects the next read and the next write alike.
     */
    public void set_mark(int mark) {
        this.idx = mark;
    }

    public void write_boolean(boolean v) {
        byte b = v ? (byte) 1 : 0;
        write_byte(b);
    }

    public boolean read_boolean() {
        byte b = read_byte();
        // The byte is signed, so only 1..127 read as true; a stored 0x80 reads as false.
        if (b > 0) {
            return true;
        } else {
            return false;
        }
    }

    public void write_byte(byte b) {
        extend(1);

        buf[idx++] = b;
    }

    public byte read_byte() {
        // Reading past the end throws ArrayIndexOutOfBoundsException rather than growing the
        // array.
        return buf[idx++];
    }

    /*************************************************************************
     *
     * Short
     * */

    /**
     * Write short in little endian
     * */
    public void write_short(short v) {
        // extend runs first because it may replace buf, and the stores below must land in the new
        // array.
        extend(2);
        byte[] buf_s = ByteParser.short_to_bytes(v);
        buf[idx++] = buf_s[0];
        buf[idx++] = buf_s[1];
    }

    public short read_short() {
        byte[] buf_s = new byte[2];
        for (int i = 0; i < 2; ++i) {
            buf_s[i] = buf[idx++];
        }
        return ByteParser.bytes_to_short(buf_s);
    }

    public void write_int(int v) {
        extend(4);
        byte[] buf_s = ByteParser.int_to_bytes(v);
        buf[idx++] = buf_s[0];
        buf[idx++] = buf_s[1];
        buf[idx++] = buf_s[2];
        buf[idx++] = buf_s[3];
    }

    public int read_int() {
        byte[] buf_s = new byte[4];
        for (int i = 0; i < 4; ++i) {
            buf_s[i] = buf[idx++];
        }
        return ByteParser.bytes_to_int(buf_s);
    }

    public void write_long(long v) {
        extend(8);
        byte[] buf_s = ByteParser.long_to_bytes(v);
        buf[idx++] = buf_s[0];
        buf[idx++] = buf_s[1];
        buf[idx++] = buf_s[2];
        buf[idx++] = buf_s[3];
        buf[idx++] = buf_s[4];
        buf[idx++] = buf_s[5];
        buf[idx++] = buf_s[6];
        buf[idx++] = buf_s[7];
    }

    public long read_long() {
        byte[] buf_s = new byte[8];
        for (int i = 0; i < 8; ++i) {
            buf_s[i] = buf[idx++];
        }
        return ByteParser.bytes_to_long(buf_s);
    }

    public void write_float(float v) {
        // Stored as the IEEE 754 bit pattern through write_int, so -0.0f reads back distinct from
        // 0.0f.
        write_int(Float.floatToIntBits(v));
    }

    public float read_float() {
        return Float.intBitsToFloat(read_int());
    }

    public void write_double(double v) {
        write_long(Double.doubleToLongBits(v));
    }

    public double read_double() {
        return Double.longBitsToDouble(read_long());
    }

    private void write_string_OLD(String v) {
        try {
            byte[] buf_s = v.getBytes(ParcerUtils.UTF8);
            write_byte_array(buf_s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String read_string_OLD() {
        String res = null;
        try {
            byte[] buf_s = read_byte_array();
            res = new String(buf_s, ParcerUtils.UTF8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public void write_string(String v) {
        try {
            byte[] buf_s = null;
            // A null string is passed on as a null array, which writes the null length marker.
            if (v != null)
                buf_s = v.getBytes(ParcerUtils.UTF8);
            write_byte_array(buf_s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String read_string() {
        String res = null;
        try {
            byte[] buf_s = null;
            buf_s = read_byte_array();
            if (buf_s != null)
                res = new String(buf_s, ParcerUtils.UTF8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public void write_byte_array(byte[] v) {
        if (v == null) {
            // Integer.MIN_VALUE as the length marks null, and read_byte_array turns it back into
            // null; an empty array writes length 0 and reads back as an empty array.
            write_int(Integer.MIN_VALUE);
            return;
        }

        int len = v.length;
        write_int(len);
        extend(len);
        System.arraycopy(v, 0, buf, idx, len);
        idx += len;
    }

    public byte[] read_byte_array() {
        int len = read_int();
        if (len == Integer.MIN_VALUE) {
            return null;
        }

        // Any other negative length throws NegativeArraySizeException, and a length past the
        // remaining bytes makes arraycopy throw.
        byte[] buf_s = new byte[len];
        System.arraycopy(buf, idx, buf_s, 0, len);
        idx += len;
        return buf_s;
    }

    private void write_byte_array_OLD(byte[] v) {
        int len = 0;
        if (v != null) {
            len = v.length;
        }
        write_int(len);
        extend(len);
        if (v != null) {
            System.arraycopy(v, 0, buf, idx, v.length);
        }
        idx += len;
    }

    private byte[] read_byte_array_OLD() {
        byte[] res;
        int len = read_int();
        if (len > 0) {
            res = new byte[len];
            System.arraycopy(buf, idx, res, 0, len);
        } else {
            res = new byte[0];
        }
        idx += len;
        return res;
    }

    /**
     * Writes raw bytes with no length prefix, so the reader must already know the count and pass
     * an array of that size to get.
     */
    public void put(byte[] v) {
        if (null == v) {
            throw (new NullPointerException());
        }

        extend(v.length);
        System.arraycopy(v, 0, buf, idx, v.length);
        idx += v.length;
    }

    public void get(byte[] v) {
        System.arraycopy(buf, idx, v, 0, v.length);
        idx += v.length;
    }

    private void extend(int len) {
        // Growth happens only when free space is too small, and then to (length + len) * 2; for a
        // 10-byte array with idx 8 and len 4, free is 2 and the new array has 28 bytes. Only the
        // bytes before idx are copied, so anything stored beyond the cursor is dropped.
        int free_len = buf.length - idx;
        if (len <= free_len) {
            return;
        }

        byte[] tmp_buf = new byte[(buf.length + len) * 2];
        System.arraycopy(buf, 0, tmp_buf, 0, idx);
        buf = tmp_buf;
    }

    private void extend_OLD(int len) {
        int free_len = buf.length - idx;
        if (len < free_len) {
            return;
        }

        byte[] tmp_buf = new byte[buf.length + 2 * len];
        System.arraycopy(buf, 0, tmp_buf, 0, idx);
        buf = tmp_buf;
    }

    public void trim() {
        // Shrinks the array to exactly idx bytes, which is the written length when the cursor sits
        // at the end of the data.
        if (idx < buf.length) {
            byte[] trim_buf = new byte[idx];
            System.arraycopy(buf, 0, trim_buf, 0, idx);
            buf = trim_buf;
        }
    }


    private byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

}
