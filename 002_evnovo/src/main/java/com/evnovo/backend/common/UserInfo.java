/*
 * Account record with four strings and two long timestamps. It is converted to and from bytes in
 * one fixed order, or copied from a stored user entity. DbController sends its to_bytes form as
 * the reply to a user lookup.
 */
package com.evnovo.backend.common;

import com.evnovo.backend.db.DbPlayers;
import com.evnovo.kvs.store.Entity;

import java.nio.ByteBuffer;

public class UserInfo {
	public String username;
	public String password;
	
	public String ip;
	public String os;
	
	public long created;
	public long last_login;
	public byte[] to_bytes() {
		// 32 covers four 4-byte string prefixes plus two 8-byte longs, and the rest is the joined
		// UTF-8 size; a null field counts as "null" but writes only its prefix. Example: four
		// fields of "ab" give 32 + 8 = 40 bytes, exactly what is written.
		ByteBuffer b = ByteBuffer.allocate(32 + (username + password + ip + os).getBytes(java.nio.charset.StandardCharsets.UTF_8).length);
		
		TestParser.put_string(b, username);
		TestParser.put_string(b, password);
		
		TestParser.put_string(b, ip);
		TestParser.put_string(b, os);
		
		b.putLong(created);
		b.putLong(last_login);
		
		return b.array();
	}
	
	public static UserInfo from_bytes(byte[] data) {
		UserInfo info = new UserInfo();
		
		ByteBuffer b = ByteBuffer.wrap(data);	
		info.username = TestParser.get_string(b);
		info.password = TestParser.get_string(b);
		
		info.ip = TestParser.get_string(b);
		info.os = TestParser.get_string(b);
		
		// The two longs must follow the four strings, matching the write order in to_bytes.
		info.created = b.getLong();
		info.last_login = b.getLong();
		
		return info;
	}
	
	/**
	 * Round-trips a record with only username set: the three null strings come back as null and
	 * both timestamps as 0.
	 */
	public static void main(String[] args) {
		UserInfo u = new UserInfo();
		u.username = "dsa";
		byte[] b = u.to_bytes();
		UserInfo r = UserInfo.from_bytes(b);
		
		System.out.println(r.username);
	}
	
	/**
	 * Reads the same property names that DbPlayers.add_user writes. A null entity, which
	 * DbPlayers.get_user returns for an unknown name, makes the first get_property call throw
	 * NullPointerException.
	 */
	public static UserInfo from_entity(Entity e) {
		UserInfo info = new UserInfo();
		info.username = e.get_property(DbPlayers.PROP_USERNAME);
		info.password = e.get_property(DbPlayers.PROP_PASSWORD);
		
		info.ip = e.get_property(DbPlayers.PROP_IP);
		info.os = e.get_property(DbPlayers.PROP_OS);
		
		info.created = e.get_property(DbPlayers.PROP_CREATED);
		info.last_login = e.get_property(DbPlayers.PROP_LAST_LOGIN);		
		return info;
	}
}
