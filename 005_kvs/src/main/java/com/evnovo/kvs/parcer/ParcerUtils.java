/*
 * Converts strings and boxed numbers to bytes, using UTF-8 and ByteParser's little-endian longs,
 * and reads zero-terminated UTF-8 strings back.
 */
package com.evnovo.kvs.parcer;

import java.util.Arrays;

public class ParcerUtils {
    public static String UTF8 = "UTF-8";

    /**
     * Returns null instead of throwing when encoding fails, including when s is null, since any
     * exception is caught and only printed.
     */
    public static byte[] get_bytes_utf8(String s) {
        byte[] res = null;
        try {
            res = s.getBytes(UTF8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    private static String get_string_utf8(byte[] cs) {
        String res = null;
        try {
            res = new String(cs, UTF8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static byte[] value_to_bytes(Object value) {
        if (value instanceof Integer) {
            // An Integer is widened to long, so it takes 8 bytes and encodes exactly as an equal
            // Long would. Strings get no length or terminator, and null or any other type throws.
            return ByteParser.long_to_bytes(((Integer) value).intValue());
        }
        if (value instanceof Long) {
            return ByteParser.long_to_bytes(((Long) value).longValue());
        }
        if (value instanceof String) {
            return get_bytes_utf8((String) value);
        }
        throw new RuntimeException("unknown type value");
    }

    public static String bytes_to_string(byte[] value) {
        // real_len counts bytes up to the first zero. For {'1','2','3',0,'5'} the loop stops at
        // index 3 and keeps 3 bytes, giving "123"; with no zero the whole array is kept.
        int real_len = 0;
        for (int i = 0; i < value.length; ++i) {
            if (value[real_len++] == 0) {
                real_len--;
                break;
            }
        }

        byte[] val_bytes = new byte[real_len];
        System.arraycopy(value, 0, val_bytes, 0, real_len);
        return get_string_utf8(val_bytes);
    }

    public static void main(String[] args) {
        String s = "123456789";
        byte[] mac_bytes = get_bytes_utf8(s.substring(0,8));
        System.out.println(""+ Arrays.toString(mac_bytes));

        String mac = get_string_utf8(mac_bytes);
        System.out.println(""+ mac);

        mac_bytes[3] = 0;

        System.out.println(""+ bytes_to_string(mac_bytes));
    }
}
