/*
 * Four public, mutable strings describing one player, with no behavior of their own.
 */
package com.evnovo.backend.common;

public class PlayerInfo {
	public String name;
	public String country;
	public String mail;
	public String profile;
}
