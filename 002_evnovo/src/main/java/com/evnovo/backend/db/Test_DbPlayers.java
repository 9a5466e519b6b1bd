/*
 * Exercises the player store by hand: main seeds 100 random users, then prints every user and
 * every player-info row to standard output. DbController also calls get_users after each add.
 */
package com.evnovo.backend.db;

import com.evnovo.backend.common.GenInfo;
import com.evnovo.backend.common.PlayerInfo;
import com.evnovo.backend.common.UserInfo;
import com.evnovo.kvs.store.Entity;

import java.util.ArrayList;
import java.util.Date;

public class Test_DbPlayers {
	
	DbPlayers datastore = DbPlayers.get_instance();

	private void add_users() {
		
		// Each loop builds a new RandomData. add_user skips duplicate random names, so fewer than
		// 100 users may be added.
		for (int i=0; i<100; i++) {
			
			RandomData rd = new RandomData();
			GenInfo u = rd.rand_user();
			datastore.add_user(u.username, u.password, u.ip, u.os, u.name, u.mail, u.country, u.profile);
		}
	}	
	
	public void get_users() {
		ArrayList<UserInfo> list = datastore.get_users();
		for (int i=0; i<list.size(); i++) {
			UserInfo u = list.get(i);
			System.out.println(u.username + "\t" + u.os + "\t" + u.ip + "\t" + new Date(u.created));			
		}			
	}
	
	public void get_players() {
		ArrayList<PlayerInfo> list = datastore.get_players();
		for (int i=0; i<list.size(); i++) {
			PlayerInfo info = list.get(i);
			System.out.println(info.name + "\t" + info.country + "\t" + info.mail + "\t" + info.profile);			
		}			
	}
	
	/**
	 * Throws NullPointerException for an unknown alias, because DbPlayers.get_user returns null in
	 * that case.
	 */
	public void get_user(String alias) {
		Entity e = datastore.get_user(alias);
		String a = e.get_property(DbPlayers.PROP_USERNAME);
		System.out.println("alias: " + a);
		System.out.println("e.get_key().get_path(): " + e.get_key().get_path());		
	}
	
	public static void main(String[] args) {
		Test_DbPlayers t = new Test_DbPlayers();
		t.add_users();
		t.get_users();
		
		t.get_players();
	}

}
