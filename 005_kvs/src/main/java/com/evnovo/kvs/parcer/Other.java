/*
 * Packs small headers and UUIDs into byte arrays; type_and_size writes two 16-bit values
 * little-endian into four bytes, type first. The BE pair writes the most significant half first,
 * each half high byte first, matching the hex order of the UUID's text form. The LE pair writes
 * the exact byte reversal of that layout. Each from-method undoes its matching to-method, so an
 * array must be decoded with the pair that produced it.
 */
package com.evnovo.kvs.parcer;

import java.util.UUID;

public class Other {

    /**
     * Only the low 16 bits of each short are stored; type 0x0102 with size 0x0304 gives {0x02,
     * 0x01, 0x04, 0x03}.
     */
    public static byte[] type_and_size(short type, short size) {
        byte[] buf = new byte[4];
        buf[0] = (byte) ((type >> 0) & 0xff);
        buf[1] = (byte) ((type >> 8) & 0xff);

        buf[2] = (byte) ((size >> 0) & 0xff);
        buf[3] = (byte) ((size >> 8) & 0xff);
        return buf;
    }

    public static byte[] uuid_to_bytes_LE(UUID uuid) {
        long mostSigBits = uuid.getMostSignificantBits();
        long leastSigBits = uuid.getLeastSignificantBits();
        byte[] buf = new byte[16];

        // The least significant half goes first, low byte first, so byte 0 is the UUID's last
        // byte; 00112233-4455-6677-8899-aabbccddeeff yields 0xff at index 0 down to 0x00 at index
        // 15.
        buf[0] = (byte) ((leastSigBits >> 0) & 0xff);
        buf[1] = (byte) ((leastSigBits >> 8) & 0xff);
        buf[2] = (byte) ((leastSigBits >> 16) & 0xff);
        buf[3] = (byte) ((leastSigBits >> 24) & 0xff);
        buf[4] = (byte) ((leastSigBits >> 32) & 0xff);
        buf[5] = (byte) ((leastSigBits >> 40) & 0xff);
        buf[6] = (byte) ((leastSigBits >> 48) & 0xff);
        buf[7] = (byte) ((leastSigBits >> 56) & 0xff);

        buf[8] = (byte) ((mostSigBits >> 0) & 0xff);
        buf[9] = (byte) ((mostSigBits >> 8) & 0xff);
        buf[10] = (byte) ((mostSigBits >> 16) & 0xff);
        buf[11] = (byte) ((mostSigBits >> 24) & 0xff);
        buf[12] = (byte) ((mostSigBits >> 32) & 0xff);
        buf[13] = (byte) ((mostSigBits >> 40) & 0xff);
        buf[14] = (byte) ((mostSigBits >> 48) & 0xff);
        buf[15] = (byte) ((mostSigBits >> 56) & 0xff);

        return buf;
    }

    public static UUID uuid_from_bytes_LE(byte[] buf) {
        // Although held in msb, bytes 0..7 are the least significant half written by
        // uuid_to_bytes_LE; the constructor below receives this value as its second, least
        // significant argument.
        long msb
                = (((long)buf[7])<<56) & 0xFF00000000000000L
                | (((long)buf[6])<<48) & 0x00FF000000000000L
                | (((long)buf[5])<<40) & 0x0000FF0000000000L
                | (((long)buf[4])<<32) & 0x000000FF00000000L
                | (((long)buf[3])<<24) & 0x00000000FF000000L
                | (((long)buf[2])<<16) & 0x0000000000FF0000L
                | (((long)buf[1])<<8)  & 0x000000000000FF00L
                | (((long)buf[0])<<0)  & 0x00000000000000FFL;
        long lsb
                = (((long)buf[15]) << 56) & 0xFF00000000000000L
                | (((long)buf[14]) << 48) & 0x00FF000000000000L
                | (((long)buf[13]) << 40) & 0x0000FF0000000000L
                | (((long)buf[12]) << 32) & 0x000000FF00000000L
                | (((long)buf[11]) << 24) & 0x00000000FF000000L
                | (((long)buf[10]) << 16) & 0x0000000000FF0000L
                | (((long)buf[9])  << 8)  & 0x000000000000FF00L
                | (((long)buf[8])  << 0)  & 0x00000000000000FFL;
        // UUID takes the most significant half first, so the value built from bytes 8..15 goes
        // first, restoring the encoded UUID.
        return new UUID(lsb, msb);
    }


    public static byte[] uuid_to_bytes_BE(UUID uuid) {
        long mostSigBits = uuid.getMostSignificantBits();
        long leastSigBits = uuid.getLeastSignificantBits();
        byte[] buf = new byte[16];

        // For the example UUID above this gives 0x00, 0x11 and so on up to 0xff in index order,
        // the same order as its hex digits.
        buf[0] = (byte) ((mostSigBits >> 56) & 0xff);
        buf[1] = (byte) ((mostSigBits >> 48) & 0xff);
        buf[2] = (byte) ((mostSigBits >> 40) & 0xff);
        buf[3] = (byte) ((mostSigBits >> 32) & 0xff);
        buf[4] = (byte) ((mostSigBits >> 24) & 0xff);
        buf[5] = (byte) ((mostSigBits >> 16) & 0xff);
        buf[6] = (byte) ((mostSigBits >> 8) & 0xff);
        buf[7] = (byte) ((mostSigBits >> 0) & 0xff);

        buf[8] = (byte) ((leastSigBits >> 56) & 0xff);
        buf[9] = (byte) ((leastSigBits >> 48) & 0xff);
        buf[10] = (byte) ((leastSigBits >> 40) & 0xff);
        buf[11] = (byte) ((leastSigBits >> 32) & 0xff);
        buf[12] = (byte) ((leastSigBits >> 24) & 0xff);
        buf[13] = (byte) ((leastSigBits >> 16) & 0xff);
        buf[14] = (byte) ((leastSigBits >> 8) & 0xff);
        buf[15] = (byte) ((leastSigBits >> 0) & 0xff);

        return buf;
    }

    public static UUID uuid_from_bytes_BE(byte[] buf) {
        // Byte 0 becomes the top byte of the most significant half, mirroring uuid_to_bytes_BE.
        long msb
                = (((long)buf[0])<<56) & 0xFF00000000000000L
                | (((long)buf[1])<<48) & 0x00FF000000000000L
                | (((long)buf[2])<<40) & 0x0000FF0000000000L
                | (((long)buf[3])<<32) & 0x000000FF00000000L
                | (((long)buf[4])<<24) & 0x00000000FF000000L
                | (((long)buf[5])<<16) & 0x0000000000FF0000L
                | (((long)buf[6])<<8)  & 0x000000000000FF00L
                | (((long)buf[7])<<0)  & 0x00000000000000FFL;
        long lsb
                = (((long)buf[8]) << 56) & 0xFF00000000000000L
                | (((long)buf[9]) << 48) & 0x00FF000000000000L
                | (((long)buf[10]) << 40) & 0x0000FF0000000000L
                | (((long)buf[11]) << 32) & 0x000000FF00000000L
                | (((long)buf[12]) << 24) & 0x00000000FF000000L
                | (((long)buf[13]) << 16) & 0x0000000000FF0000L
                | (((long)buf[14])  << 8) & 0x000000000000FF00L
                | (((long)buf[15])  << 0) & 0x00000000000000FFL;
        return new UUID(msb, lsb);
    }

}
