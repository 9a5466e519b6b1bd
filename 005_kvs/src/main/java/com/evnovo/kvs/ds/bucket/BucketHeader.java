/*
 * Carries a bucket file's 512-byte header block together with the title and version that Bucket
 * parses from it; printHeader writes both to standard output.
 */
package com.evnovo.kvs.ds.bucket;

public final class BucketHeader {
    public byte[] buf;

    public String title;

    public short version = 6;

    public BucketHeader() {
        buf = new byte[512];
    }
    /**
     * Keeps the caller's array itself, so Bucket's read buffer and header.buf are one object.
     */
    public BucketHeader(byte[] buf) {
        this.buf = buf;
    }

    public final void printHeader() {
        System.out.println("======== bucket header ========================");
        System.out.println(new StringBuilder().append("title: ").append(title).toString());
        System.out.println(new StringBuilder().append("version: ").append(version).toString());
        System.out.println("======== header ====================================");
    }
}
