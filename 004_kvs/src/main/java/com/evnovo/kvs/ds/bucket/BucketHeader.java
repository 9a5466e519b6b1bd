/*
 * Encodes a bucket's title string and a short version inside a header byte array. load() reads the
 * title from the start and the version from byte 48 into the fields; save() writes TITLE and the
 * current version back into the same array. Neither touches a file, so a caller must write data
 * out after save(). isValid and readVersion read straight from a raw array.
 */
package com.evnovo.kvs.ds.bucket;

import com.evnovo.kvs.codec.ByteStream;

public class BucketHeader {

	public static final String TITLE = "kvstore/demo/2021-25";
	public static final int TITLE_POS = 48;

	public static final int HEADER_END = 62;

	public static final int VERSION_POS = 48;

	public static final short DEFAULT_VERSION = 21;

	public static final int LAYOUT_VERSION = 1;


	public String title;
	public short version = DEFAULT_VERSION;

	/**
	 * Shared with the caller rather than copied, so save() changes the very array passed to the
	 * constructor.
	 */
	public byte[] data;

	public BucketHeader(int size) {
		data = new byte[size];
	}

	public BucketHeader(byte[] data) {
		this.data = data;
	}

	public void load() {

		ByteStream s = ByteStream.wrap(data);

		title = s.readString();

		// The version sits at a fixed position, so an encoded title longer than 48 bytes would be
		// overwritten by it in save().
		s.setPos(VERSION_POS);
		this.version = s.readShort();
	}

	public void save() {
		ByteStream s = ByteStream.wrap(data);

		s.writeString(TITLE);


		s.setPos(VERSION_POS);

		s.writeShort(this.version);
		return;
	}

	/**
	 * True only when the string read from the start exactly matches TITLE; an all-zero block from
	 * a new file does not match.
	 */
	public static boolean isValid(byte[] dt) {
		ByteStream s = ByteStream.wrap(dt);

		if(TITLE.equals(s.readString())) {
			return true;
		} else {
			return false;
		}
	}

	public static int readVersion(byte[] dt) {
		ByteStream s = ByteStream.wrap(dt);
		s.setPos(VERSION_POS);
		return s.readShort();
	}

	public void printHeader() {
		System.out.println("======== bucket header " + "========================");
		System.out.println("title: " + title);
		System.out.println("version: " + version);
		System.out.println("======== header " + "====================================");
	}
}
