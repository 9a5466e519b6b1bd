/*
 * Holds the eight text fields of a new-user request and turns them into bytes and back. to_bytes
 * writes each field through TestParser.put_string in a fixed order, and from_bytes reads them back
 * in that same order, so the two methods must change together.
 */
package com.evnovo.backend.common;

import java.nio.ByteBuffer;

public class GenInfo {
	public String username;
	public String password;
	
	public String ip;
	public String os;
	
	public String name;
	public String mail;
	
	public String country;
	public String profile;
	
	public byte[] to_bytes() {
		// Each of the eight fields needs a 4-byte length prefix, hence 8 × 4 = 32, plus the UTF-8
		// size of all fields joined. A null field joins as "null" (4 bytes) but writes only its
		// prefix, so it leaves unused zero bytes at the end of the returned array.
		ByteBuffer b = ByteBuffer.allocate(32 + (username + password + ip + os + name + mail + country + profile).getBytes(java.nio.charset.StandardCharsets.UTF_8).length);
		
		TestParser.put_string(b, username);
		TestParser.put_string(b, password);
		
		TestParser.put_string(b, ip);
		TestParser.put_string(b, os);
		
		TestParser.put_string(b, name);
		TestParser.put_string(b, mail);
		
		TestParser.put_string(b, country);
		TestParser.put_string(b, profile);
		
		return b.array();
	}
	
	public static GenInfo from_bytes(byte[] data) {
		GenInfo info = new GenInfo();
		
		ByteBuffer b = ByteBuffer.wrap(data);	
		info.username = TestParser.get_string(b);
		info.password = TestParser.get_string(b);
		
		info.ip = TestParser.get_string(b);
		info.os = TestParser.get_string(b);
		
		info.name = TestParser.get_string(b);
		info.mail = TestParser.get_string(b);

		info.country = TestParser.get_string(b);
		info.profile = TestParser.get_string(b);
		
		return info;
	}
}
