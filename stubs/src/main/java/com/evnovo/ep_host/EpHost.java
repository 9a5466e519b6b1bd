package com.evnovo.ep_host;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import com.evnovo.ep_api.EndPoint;
import com.evnovo.ep_api.EpContext;
import com.evnovo.ep_api.EpMessage;
import com.evnovo.ep_api.IpBlock;
import com.evnovo.ep_api.Request;
import com.evnovo.ep_api.Response;
import com.evnovo.ep_api.Session;

/*
 * Stand-in for the evnovo endpoint server, which is not part of this program. It maps each receiver path to an
 * EndPoint class given on its command line, calls init once, serves one EpMessage frame per connection on
 * 127.0.0.1 and writes back what Response.send gets, and calls destroy at exit.
 *
 *   java ... com.evnovo.ep_host.EpHost 9101 /ex_ep_server_kvs/epoint=com.evnovo.backend.ep.EPoint
 */
public class EpHost {
	private final Map<String, EndPoint> endpoints = new HashMap<>();
	private final ServerSocket server;

	public EpHost(int port, String... mappings) throws Exception {
		for (String mapping : mappings) {
			String path = mapping.substring(0, mapping.indexOf('='));
			EndPoint ep = (EndPoint) Class.forName(mapping.substring(path.length() + 1)).getDeclaredConstructor().newInstance();
			ep.init(new EpContext() {
				public IpBlock ip_block() {
					return null;
				}

				public String get_path() {
					return path;
				}
			});
			endpoints.put(path, ep);
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				handle(s);
			} catch (IOException | UncheckedIOException e) {
				if (!server.isClosed())
					e.printStackTrace();
			}
		}
	}

	private void handle(Socket s) throws IOException {
		EpMessage m = EpMessage.read(new BufferedInputStream(s.getInputStream()));
		EndPoint ep = endpoints.get(m.get_receiver());
		if (ep == null)
			return;
		OutputStream out = s.getOutputStream();
		Request req = new Request() {
			public EpMessage get_message() {
				return m;
			}

			public Session get_session() {
				return null;
			}

			public String get_remote_host() {
				return s.getInetAddress().getHostAddress();
			}
		};
		Response res = msg -> {
			try {
				out.write(msg.to_bytes());
				out.flush();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		};
		ep.call(req, res);
	}

	public synchronized void close() throws IOException {
		if (server.isClosed())
			return;
		server.close();
		for (EndPoint ep : endpoints.values())
			ep.destroy();
	}

	public static void main(String[] args) throws Exception {
		EpHost host = new EpHost(Integer.parseInt(args[0]), java.util.Arrays.copyOfRange(args, 1, args.length));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				host.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}));
		System.out.println("listening on 127.0.0.1:" + args[0]);
		host.serve();
	}
}
