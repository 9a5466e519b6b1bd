/*
 * Server endpoint that passes each request message to a database controller and sends the
 * controller's reply back. init must run before call, since it creates the controller that call
 * and destroy use; destroy closes the controller's datastore.
 */
package com.evnovo.backend.ep;

import com.evnovo.backend.db.DbController;
import com.evnovo.ep_api.EndPoint;
import com.evnovo.ep_api.EpContext;
import com.evnovo.ep_api.EpMessage;
import com.evnovo.ep_api.Request;
import com.evnovo.ep_api.Response;

public class EPoint implements EndPoint
{
  /**
   * Static, so every instance shares one controller.
   */
  private static DbController db_controller;

  public EPoint() {
    System.out.println("...new EPoint......");
  }

  public void init(EpContext ctx) {
    System.out.println("...init ep...");
    EPoint.db_controller = new DbController();
  }

  public void call(Request req, Response resp) {
    System.out.println("...call epoint...");

    try {
      EpMessage msg = req.get_message();

      EpMessage resp_msg = EPoint.db_controller.call_method_bdata(msg);

      resp.send(resp_msg);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  public void destroy() {
    System.out.println("DESTROY");
    EPoint.db_controller.datastore.datastore.close();
  }
}
