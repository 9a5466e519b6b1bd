/*
 * Stores and reads player accounts, profile data and avatar images in a key-value datastore, using
 * the username as the key name under three entity kinds. A lazily created single instance opens
 * datastore instance 501 at a fixed path. On construction it declares an index on the player-info
 * country property, which the sorted query in get_players is built to match. add_user writes a
 * user entity with a salted password hash together with a player-info entity of the same name.
 * Lookups turn a missing entity into null instead of passing the exception on.
 */
package com.evnovo.backend.db;

import com.evnovo.backend.common.PlayerInfo;
import com.evnovo.backend.common.UserInfo;
import com.evnovo.kvs.store.Datastore;
import com.evnovo.kvs.store.Entity;
import com.evnovo.kvs.store.EntityNotFoundException;
import com.evnovo.kvs.store.InstanceConfig;
import com.evnovo.kvs.store.Key;
import com.evnovo.kvs.store.KeyFactory;
import com.evnovo.kvs.store.KindConfigs;
import com.evnovo.kvs.store.query.Query;
import com.evnovo.kvs.store.query.QueryIterator;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class DbPlayers {

	// kinds
	public static final String ENTITY_USER = "e_user"; 
	public static final String ENTITY_PLAYER_INFO = "e_player_info";
	public static final String ENTITY_AVATAR = "e_avatar";
	
	// properties
	public static final String PROP_AVATAR = "avatar";
	
	public static final String PROP_TIME = "time";
	
	public static final String PROP_NOTE = "note";
	public static final String PROP_TIMESTAMP = "ban_ts";

	public static final String PROP_USERNAME = "username";
	public static final String PROP_PASSWORD = "password";
	
	public static final String PROP_IP = "ip";
	public static final String PROP_OS = "os";
	
	public static final String PROP_CREATED = "acreated_ts";
	public static final String PROP_LAST_LOGIN = "lastl_ts";
	
	// player info	
	public static final String PROP_REAL_NAME = "real_name";
	public static final String PROP_COUNTRY = "country"; 
	public static final String PROP_PICTURE = "picture";
	public static final String PROP_MAIL = "mail";
	public static final String PROP_PROFILE = "profile";
	

	public static final String PROP_NAME_ID = "NAME_ID";

	private static final String PATH = "g:/data/";
	
	private static final int DB_INSTANCE = 501;
	
	/**
	 * Field initializers run before the constructor body, so datastore is already open when the
	 * constructor calls add_pinfo_index.
	 */
	InstanceConfig cfg = new InstanceConfig(PATH, DB_INSTANCE);
	public Datastore datastore = Datastore.instance(cfg);

	
	// singleton
	private static DbPlayers instance;
	private DbPlayers() {
		add_pinfo_index();
	}
	/**
	 * Creates the instance on the first call, and later calls return that same object.
	 */
	public static DbPlayers get_instance() {
		if (instance == null) {
			instance = new DbPlayers();
		}
		return instance;
	}
	
	public void add_user(String username, String password, String ip, String os,
			String name, String mail, String country, String profile) {
		Date ts = new Date();

		// If a user with this username already exists, the method returns without writing either
		// entity, so the stored password and profile stay as they were. Reaching the empty catch
		// is the normal path for a new name.
		Key existing = KeyFactory.create_key(ENTITY_USER, username);
		try {
			datastore.get(existing);
			return;
		} catch (EntityNotFoundException e) {
		}

		Entity user = new Entity(ENTITY_USER, username);
		user.set_property(PROP_USERNAME, username);
		// The hash is computed before any insert, so if hashing throws, nothing is written.
		user.set_property(PROP_PASSWORD, hash_password(password));
		user.set_property(PROP_IP, ip);
		user.set_property(PROP_OS, os);
		// Both timestamps come from the same Date, so a new account starts with its creation time
		// equal to its last login, in milliseconds since the epoch.
		user.set_property(PROP_CREATED, ts.getTime());
		user.set_property(PROP_LAST_LOGIN, ts.getTime());
		
		// Player info uses the username as its key name so the player-info lookups can find it
		// from the same name as the user.
		Entity player_info = new Entity(ENTITY_PLAYER_INFO, username);
		player_info.set_property(PROP_REAL_NAME, name);
		player_info.set_property(PROP_MAIL, mail);
		player_info.set_property(PROP_COUNTRY, country);
		player_info.set_property(PROP_PROFILE, profile);
		
		datastore.insert(user);
		datastore.insert(player_info);
	}

	// salted PBKDF2 hash, stored as "salt:hash" in Base64
	private static String hash_password(String password) {
		try {
			// A fresh 16-byte random salt per call means hashing the same password twice gives
			// different strings, so checking a password needs the salt from the part before the
			// colon. For example, the 16 salt bytes encode to 24 Base64 characters and the 32-byte
			// (256-bit) hash to 44, giving a 69-character stored value.
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 65536, 256);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash);
		} catch (GeneralSecurityException e) {
			// Wraps the checked exception as unchecked, so add_user propagates it before anything
			// is inserted.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes the avatar under the username key without checking whether a user or an earlier
	 * avatar exists.
	 */
	public void add_avatar(String username, byte[] avatar) {
		Entity ea = new Entity(ENTITY_AVATAR, username);
		ea.set_property(PROP_AVATAR, avatar);
		datastore.insert(ea);
	}

	public byte[] get_avatar(String username) {
		Entity egs = get_avatar_entity(username);
		if (egs != null) {
			// Returns null when no avatar entity exists for the name.
			byte[] gs_data = egs.get_property(PROP_AVATAR);
			return gs_data;
		}
		return null;
	}

	public Entity get_avatar_entity(String alias) {
		Entity avatar = null;
		Key key = KeyFactory.create_key(ENTITY_AVATAR, alias);
		try {
			avatar = datastore.get(key);
		} catch (EntityNotFoundException e) {
		}
		return avatar;
	}
	
	/**
	 * Does nothing when no player-info entity exists for the username; otherwise it sets all four
	 * fields from the arguments and writes the entity back through insert.
	 */
	public void edit_player_info(String username, String name, String mail, String country, String profile) {
		Entity pinfo = get_player_info_entity(username);
		if (pinfo != null) {
			pinfo.set_property(PROP_REAL_NAME, name);
			pinfo.set_property(PROP_MAIL, mail);
			pinfo.set_property(PROP_COUNTRY, country);
			pinfo.set_property(PROP_PROFILE, profile);
			datastore.insert(pinfo);
		}
	}
	
	public void add_person_entity(Entity person) {
		datastore.insert(person);		
	}

	public Entity get_user(String username) {
		Entity person = null;
		Key key = KeyFactory.create_key(ENTITY_USER, username);
		try {
			// Unlike the other lookups, a missing user prints the stack trace before null is
			// returned.
			person = datastore.get(key);
		} catch (EntityNotFoundException e) {
			e.printStackTrace();
		}
		return person;
	}

	public Entity get_player_info_entity(String alias) {
		Entity pinfo = null;
		Key key = KeyFactory.create_key(ENTITY_PLAYER_INFO, alias);
		try {
			pinfo = datastore.get(key);
		} catch (EntityNotFoundException e) {
		}
		return pinfo;
	}
	
	public PlayerInfo get_PlayerInfo(String alias) {		
		PlayerInfo pinfo = null;
		Entity player_info = null;
		Key key = KeyFactory.create_key(ENTITY_PLAYER_INFO, alias);
		try {
			player_info = datastore.get(key);
			// The picture property is not read, so the returned object leaves it unset, and null
			// is returned when the entity is missing.
			String name = player_info.get_property(PROP_REAL_NAME);
			String country = player_info.get_property(PROP_COUNTRY);
			String profile = player_info.get_property(PROP_PROFILE);
			String mail = player_info.get_property(PROP_MAIL);
			
			pinfo = new PlayerInfo();
			pinfo.name = name; pinfo.country = country; pinfo.mail = mail; pinfo.profile = profile;			
		} catch (EntityNotFoundException e) {
		}		
		return pinfo;
	}	
	
	public ArrayList<UserInfo> get_users() {
		ArrayList<UserInfo> result = new ArrayList<UserInfo>();
		Query q = new Query(ENTITY_USER);
		QueryIterator it = datastore.iterator(q);
		while (it.has_next()) {
			Entity entity = it.next();

			UserInfo i = new UserInfo();
			i.username = entity.get_property(PROP_USERNAME);
			// The password field receives the stored salt:hash string built by hash_password.
			i.password = entity.get_property(PROP_PASSWORD);
			
			i.ip = entity.get_property(PROP_IP);
			i.os = entity.get_property(PROP_OS);
			
			// created and last_login receive the millisecond values written by add_user.
			i.created = entity.get_property(PROP_CREATED);
			i.last_login = entity.get_property(PROP_LAST_LOGIN);
			result.add(i);
		}
		return result;
	}
	
	public ArrayList<PlayerInfo> get_players() {
		ArrayList<PlayerInfo> result = new ArrayList<PlayerInfo>();
		// Sorts on country with direction 0, the same direction declared for the country index in
		// add_pinfo_index.
		Query q = new Query(ENTITY_PLAYER_INFO).set_sort(PROP_COUNTRY, 0);
		QueryIterator it = datastore.iterator(q);
		while (it.has_next()) {
			Entity entity = it.next();

			PlayerInfo i = new PlayerInfo();
			i.name = entity.get_property(PROP_REAL_NAME);
			i.country = entity.get_property(PROP_COUNTRY);
			i.mail = entity.get_property(PROP_MAIL);
			i.profile = entity.get_property(PROP_PROFILE);
			result.add(i);
		}
		return result;
	}

	private void add_pinfo_index() {
		KindConfigs.DeclaredIndex dindex = new KindConfigs.DeclaredIndex();
		dindex.kind = ENTITY_PLAYER_INFO;
		dindex.auto = false;
		dindex.properties = new KindConfigs.DeclaredIndexProperty[1];
		
		String[] pa = {PROP_COUNTRY};
		// new int[1] leaves its single entry at 0, which becomes the sort direction paired with
		// country and matches set_sort(PROP_COUNTRY, 0) in get_players.
		int[] pa_sort = new int[1];
		dindex.properties[0] = new KindConfigs.DeclaredIndexProperty(pa, pa_sort);
		
		datastore.kind_configs().add_declared_index(dindex);
		// Reads the index back from the kind configs and prints it.
		KindConfigs.DeclaredIndex di = datastore.kind_configs().get_declared_index(dindex.kind);
		
		di.print();
	}
	
}
