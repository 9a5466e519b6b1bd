/*
 * Dispatches an incoming EpMessage by its subtype to the player store and builds the reply.
 * Subtype 1 decodes a GenInfo and adds a user, subtype 2 decodes a GetUserInfo and returns that
 * user's record, and any other subtype is reported as an error.
 */
package com.evnovo.backend.db;

import com.evnovo.backend.common.GenInfo;
import com.evnovo.backend.common.GetUserInfo;
import com.evnovo.backend.common.UserInfo;
import com.evnovo.ep_api.EpMessage;
import com.evnovo.kvs.store.Entity;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DbController {
	
	public DbPlayers datastore = DbPlayers.get_instance();
	Logger logger = Logger.getGlobal();
		
	/**
	 * Always returns a reply: error code 1 marks an unknown subtype or a thrown exception, with
	 * the text carried in the data.
	 */
	public EpMessage call_method_bdata(EpMessage msg) {
		int req_type = msg.get_subtype();
		byte[] data = msg.get_data();
		EpMessage sresp = new EpMessage(2);

		logger.log(Level.INFO, "call_method, req_type: " + req_type);
		try {

			if (req_type == 1) {
				GenInfo u = GenInfo.from_bytes(data);
				// add_user returns without change if the username exists, so a duplicate gets the
				// same empty success reply.
				datastore.add_user(u.username, u.password, u.ip, u.os, u.name, u.mail, u.country, u.profile);
				Test_DbPlayers t = new Test_DbPlayers();
				// Prints every stored user to standard output after each add.
				t.get_users();
				
				sresp.set_data(new byte[0]);
				sresp.set_subtype(req_type);
				
			} else if (req_type == 2) {
				GetUserInfo gu = GetUserInfo.from_bytes(data);
				
				Entity e_user = datastore.get_user(gu.username);
				// An unknown username yields a null entity, so from_entity throws and the catch
				// block turns that into an error reply.
				UserInfo u = UserInfo.from_entity(e_user);

				sresp.set_data(u.to_bytes());
				sresp.set_subtype(req_type);				
			} else {
				sresp.set_ecode(1);
				byte[] d = "unknown request".getBytes();
				sresp.set_data(d);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// exception to msg
			sresp.set_ecode(1);
			// An exception without a message sends the bytes of "NULL" instead.
			if (e.getMessage() != null)
				sresp.set_data(e.getMessage().getBytes());
			else
				sresp.set_data("NULL".getBytes());
		}
		return sresp;
	}
}
