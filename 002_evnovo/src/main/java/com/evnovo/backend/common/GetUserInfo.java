/*
 * Carries a username and password as two length-prefixed strings, written and read in the same
 * order.
 */
package com.evnovo.backend.common;

import java.nio.ByteBuffer;

public class GetUserInfo {
	public String username;
	public String password;
	
	public byte[] to_bytes() {
		// The buffer is a fixed 200 bytes, so after two 4-byte prefixes 192 bytes remain for both
		// UTF-8 strings; the returned array is always 200 bytes, with zero padding at the end.
		ByteBuffer b = ByteBuffer.allocate(200);

		TestParser.put_string(b, username);
		TestParser.put_string(b, password);

		return b.array();
	}
	
	public static GetUserInfo from_bytes(byte[] data) {
		GetUserInfo info = new GetUserInfo();
		
		ByteBuffer b = ByteBuffer.wrap(data);	
		info.username = TestParser.get_string(b);
		info.password = TestParser.get_string(b);
		
		return info;
	}
}
