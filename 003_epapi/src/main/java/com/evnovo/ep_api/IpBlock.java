/*
 * Set of blocked address ranges, each given as raw address bytes plus a mask, with IPv4 and IPv6
 * entries listed as strings.
 */
package com.evnovo.ep_api;

import java.util.ArrayList;

public interface IpBlock {
	void add(byte[] ip, int mask);
	void remove(byte[] ip, int mask);
	boolean is_blocked(byte[] ip);
	boolean is_blocked(byte[] ip, int mask);
	ArrayList<String> get_v4();
	ArrayList<String> get_v6();
}
