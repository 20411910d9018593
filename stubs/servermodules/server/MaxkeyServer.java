/*
 * Stand-in maxkey server for servermodules.client.Maxkey. Listens on loopback at the given port,
 * keeps one counter for each (db, keyname) and answers each "db keyname" line with that counter's
 * next value. Counters live in memory and start at 1.
 * Usage: java servermodules.server.MaxkeyServer PORT
 */
package servermodules.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MaxkeyServer extends Thread {
	private final ServerSocket ss;
	private final ConcurrentHashMap<String, AtomicLong> counters = new ConcurrentHashMap<>();

	public MaxkeyServer(int port) throws Exception {
		ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	public int getPort() {
		return ss.getLocalPort();
	}

	@Override
	public void run() {
		while (!ss.isClosed()) {
			try (Socket s = ss.accept()) {
				String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
				if (line == null) continue;
				long next = counters.computeIfAbsent(line.trim(), k -> new AtomicLong()).incrementAndGet();
				new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8).println(next);
			} catch (Exception e) {
				if (!ss.isClosed()) e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		MaxkeyServer server = new MaxkeyServer(Integer.parseInt(args[0]));
		System.out.println("maxkey server listening on " + server.ss.getLocalSocketAddress());
		server.run();
	}
}
