/*
 * Sends one message to a fixed local endpoint over a fresh connection per call and returns the
 * reply.
 */
package com.evnovo.client;

import com.evnovo.ep_api.EpException;
import com.evnovo.ep_api.EpMessage;

public class EpClient {
  public final static int PORT = 9101;
  public final static String ADDR = "127.0.0.1";
  public final static String RECEIVER = "/ex_ep_server_kvs/epoint";


  public EpClient() {
  }

  public EpMessage ep_call(EpMessage msg) {
    EpConnection conn;

    conn = new EpConnection(ADDR, PORT);
    try
    {
      conn.connect();

      EpMessage resp = conn.send(msg, RECEIVER);
      return resp;
    }
    catch(EpException exc)
    {
      exc.printStackTrace();

      // Connection or transfer failures yield null instead of an exception; the finally block
      // still closes the socket.
      return null;
    }
    finally
    {
      conn.close();
    }
  }
}
