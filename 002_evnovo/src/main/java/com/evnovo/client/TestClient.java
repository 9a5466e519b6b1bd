/*
 * Manual test that generates a random user, sends an add request and then a get request for the
 * same username, and prints each reply. Both requests use message type 2, with subtype 1 for add
 * and 2 for get, and on_response chooses how to decode by the reply's subtype.
 */
package com.evnovo.client;

import com.evnovo.backend.common.GenInfo;
import com.evnovo.backend.common.GetUserInfo;
import com.evnovo.backend.common.UserInfo;
import com.evnovo.backend.db.RandomData;
import com.evnovo.ep_api.EpMessage;

public class TestClient {
  EpClient ep_client = new EpClient();

  public TestClient() {
    RandomData rd = new RandomData();
    GenInfo u = rd.rand_user();
    // Add runs first so that the later lookup asks for the user this add request sent.
    add_user(u);
    get_user(u.username);
  }

  private void get_user(String username) {
    // request type 2: get user
    int req_type = 2;
    GetUserInfo gu = new GetUserInfo();
    gu.username = username;

    // The get request carries only the username, serialized from GetUserInfo.
    EpMessage msg = new EpMessage(2, req_type, gu.to_bytes());
    EpMessage r = ep_client.ep_call(msg);

    on_response(r);
  }

  private void add_user(GenInfo u) {
    // request type 1: add user
    int req_type = 1;
    EpMessage msg = new EpMessage(2, req_type, u.to_bytes());
    EpMessage r = ep_client.ep_call(msg);

    on_response(r);
  }

  public void on_response(EpMessage msg) {
    System.out.println("onServerRresponse, msg.get_ecode(): " + msg.get_ecode());

    // Replies without a data payload print only the error code.
    if(msg.get_data() != null) {
      int req_type = msg.get_subtype();

      if(req_type == 2) {
        // A get reply's payload decodes as UserInfo.
        UserInfo u = UserInfo.from_bytes(msg.get_data());
        System.out.println("u.username: " + u.username);
        System.out.println("u.password: " + u.password);
        System.out.println("u.ip: " + u.ip);
        System.out.println("u.os: " + u.os);
        System.out.println("u.created: " + u.created);
        System.out.println("u.last_login: " + u.last_login);
      }

      if(req_type == 1) {
        System.out.println("TYPE_REQ_ADD_USER");
      }
    }
  }

  private void onServerError(String error_message, int failed_req_type) {
    System.out.println("onServerError");
  }

  public static void main(String[] args) {
    new TestClient();
  }
}
