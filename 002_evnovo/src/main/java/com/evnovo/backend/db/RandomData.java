/*
 * Builds random GenInfo records for seeding the store. Username, password and real name are random
 * names of 1 to 5 letters, os and country are picked from fixed lists, and the other fields are
 * constant.
 */
package com.evnovo.backend.db;

import com.evnovo.backend.common.GenInfo;

import java.util.Random;

public class RandomData {
	RandomEntity r = new RandomEntity();
	Random rand = new Random();
	
	public static final String[] os = {"Windows", "Linux"};
	public static final String[] countries = {"US", "DE", "RU"};
	
	
	public GenInfo rand_user() {
		GenInfo u = new GenInfo();
		
		// Short names collide often, and add_user skips any name already stored.
		u.username = r.random_name(); 
		u.password = r.random_name();
		u.ip = "127.0.0.1";
		u.os = os[rand.nextInt(os.length)];

		u.name	= r.random_name();
		u.mail = "user@mail.example";
		u.country = countries[rand.nextInt(countries.length)];
		u.profile = "profile text";
		
		return u;
	}
}
