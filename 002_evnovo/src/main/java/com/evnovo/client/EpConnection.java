/*
 * Blocking socket connection that writes one serialized message and reads one reply. connect must
 * come before send, because it creates the buffered streams that send uses; close releases the
 * socket.
 */
package com.evnovo.client;

import com.evnovo.ep_api.EpException;
import com.evnovo.ep_api.EpMessage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class EpConnection {
  public String addr;
  public int port;

  /**
   * Created unconnected at construction; connect binds it to addr and port.
   */
  Socket socket = new Socket();

  BufferedInputStream bin;
  BufferedOutputStream bout;

  public EpConnection(String addr, int port) {
    this.addr = addr;
    this.port = port;
  }

  public void connect() throws EpException {
    try {
      socket.connect(new InetSocketAddress(addr, port));

      this.bin = new BufferedInputStream(socket.getInputStream());
      this.bout = new BufferedOutputStream(socket.getOutputStream());
    }
    catch(Exception e)
    {
      throw new EpException(e.getMessage(), e);
    }
  }

  public EpMessage send(EpMessage req, String receiver) throws EpException {
    try {
      // The receiver path is set on the passed message itself before it is serialized.
      req.set_receiver(receiver);
      byte[] b = req.to_bytes();
      this.bout.write(b);
      // Flushing pushes the buffered bytes out before the read blocks waiting for the reply.
      this.bout.flush();

      EpMessage m = EpMessage.read(this.bin);
      return m;
    }
    catch(Exception e)
    {
      throw new EpException(e.getMessage(), e);
    }
  }

  public void close() {
    try {
      this.socket.close();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
}
