/*
 * Stand-in for the outside maxkey client. Each get() asks the server at the configured host and
 * port over TCP: it sends one line "db keyname" and reads back one line, the next number.
 */
package servermodules.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Maxkey {
	private final ServiceConfig conf;

	Maxkey(ServiceConfig conf) {
		this.conf = conf;
	}

	public long get(String db, String keyname) throws Exception {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(conf.host, conf.port), conf.connectionTimeout);
			s.setSoTimeout(conf.readTimeout);
			PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
			out.println(db + " " + keyname);
			return Long.parseLong(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine().trim());
		}
	}
}
