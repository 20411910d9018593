package tools.net;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetTest {

	/** Answers one request on loopback with a fixed response and keeps what it read. */
	static class OneShotServer extends Thread {
		final ServerSocket ss;
		final String response;
		volatile String request;

		OneShotServer(ServerSocket ss, String response) {
			this.ss = ss;
			this.response = response;
			start();
		}

		@Override
		public void run() {
			try (ServerSocket server = ss; Socket s = server.accept()) {
				InputStream is = s.getInputStream();
				ByteArrayOutputStream req = new ByteArrayOutputStream();
				while (!req.toString(StandardCharsets.UTF_8).endsWith("\r\n\r\n")) {
					req.write(is.read());
				}
				String head = req.toString(StandardCharsets.UTF_8);
				int i = head.indexOf("Content-Length: ");
				if (i >= 0) {
					int len = Integer.parseInt(head.substring(i + 16, head.indexOf("\r\n", i)));
					req.write(is.readNBytes(len));
				}
				request = req.toString(StandardCharsets.UTF_8);
				s.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
				s.getOutputStream().flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static OneShotServer serve(String response) throws Exception {
		return new OneShotServer(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()), response);
	}

	@Test
	void getWithContentLength() throws Exception {
		OneShotServer server = serve("HTTP/1.0 200 OK\r\nContent-Length: 5\r\nX-Test: a:b\r\n\r\nhello");
		HTTPConnector http = new HTTPConnector(false, "127.0.0.1", server.ss.getLocalPort());
		http.addRequestheader("Accept", "text/plain");
		http.Get("127.0.0.1", "/path?q=1");
		server.join(5000);
		assertTrue(server.request.startsWith("GET /path?q=1 HTTP/1.0\r\nHost: 127.0.0.1\r\n"), server.request);
		assertTrue(server.request.contains("Accept: text/plain\r\n"), server.request);
		assertEquals(200, http.getHttpcode());
		assertEquals("OK", http.getHttpmessage());
		assertEquals("a:b", http.getResponseheader().get("x-test"));
		assertEquals("hello", new String(http.getResponsebody()));
	}

	@Test
	void postWithChunkedReply() throws Exception {
		OneShotServer server = serve("HTTP/1.1 201 Created\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n7\r\n, world\r\n0\r\n\r\n");
		HTTPConnector http = new HTTPConnector(false, "127.0.0.1", server.ss.getLocalPort());
		http.setContent_type(HTTPConnector.contenttype_json);
		http.setEncoding("utf-8");
		http.Post("127.0.0.1", "/api", "{\"a\":\"中\"}");
		server.join(5000);
		assertTrue(server.request.contains("Content-Type: application/json\r\n"), server.request);
		assertTrue(server.request.contains("Content-Length: 11\r\n"), server.request);
		assertTrue(server.request.endsWith("\r\n\r\n{\"a\":\"中\"}"), server.request);
		assertEquals(201, http.getHttpcode());
		assertEquals("hello, world", new String(http.getResponsebody()));
		assertTrue(new String(http.getResponsedata()).startsWith("HTTP/1.1 201 Created\r\n"));
	}

	@Test
	void getUntilCloseAndWithoutKnownLength() throws Exception {
		OneShotServer server = serve("HTTP/1.0 404 Not Found\r\nConnection: close\r\n\r\nno such page");
		HTTPConnector http = new HTTPConnector(false, "127.0.0.1", server.ss.getLocalPort());
		http.Get("127.0.0.1", "/x");
		assertEquals(404, http.getHttpcode());
		assertEquals("no such page", new String(http.getResponsebody()));

		server = serve("HTTP/1.0 200 OK\r\nServer: t\r\n\r\nrest");
		http = new HTTPConnector(false, "127.0.0.1", server.ss.getLocalPort());
		http.Get("127.0.0.1", "/x");
		assertEquals("rest", new String(http.getResponsebody()));
	}

	@Test
	void emptyBodyOnAKeptOpenConnection() throws Exception {
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread server = new Thread(() -> {
			try (ss; Socket s = ss.accept()) {
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				Thread.sleep(5000); // keeps the connection open
			} catch (Exception e) {
				// closed when the test ends
			}
		});
		server.setDaemon(true);
		server.start();
		HTTPConnector http = new HTTPConnector(false, "127.0.0.1", ss.getLocalPort());
		http.setHttpversion("1.1");
		http.setTimeout(1000);
		http.Get("127.0.0.1", "/");
		assertEquals(200, http.getHttpcode());
		assertEquals(0, http.getResponsebody().length);
	}

	@Test
	void nativeFallbackGetsAndReadsErrors() throws Exception {
		OneShotServer server = serve("HTTP/1.0 404 Not Found\r\nContent-Length: 4\r\n\r\ngone");
		int port = server.ss.getLocalPort();
		HTTPConnector http = new HTTPConnector(false, "127.0.0.1", port);
		http.Get_Native("127.0.0.1:" + port, "/x");
		server.join(5000);
		assertTrue(server.request.startsWith("GET /x HTTP/1.1\r\n"), server.request);
		assertEquals(404, http.getHttpcode());
		assertEquals("gone", new String(http.getResponsebody()));
		// nothing listens there any more: the connect error itself comes out
		assertThrows(java.net.ConnectException.class, () -> http.Get_Native("127.0.0.1:" + port, "/x"));
	}

	/** A key store made by keytool, with one self-signed key, and a TLS server on loopback using it. */
	private static OneShotServer tlsServer(File ks, String response, String... extra) throws Exception {
		java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit", "-alias", "server",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "jks"));
		cmd.addAll(java.util.List.of(extra));
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		KeyStore store = KeyStore.getInstance("jks");
		try (FileInputStream fis = new FileInputStream(ks)) {
			store.load(fis, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(store, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLSv1.2");
		ctx.init(kmf.getKeyManagers(), null, null);
		return new OneShotServer(ctx.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress()), response);
	}

	@Test
	void getOverTls(@TempDir Path dir) throws Exception {
		File ks = dir.resolve("server.jks").toFile();
		OneShotServer server = tlsServer(ks, "HTTP/1.0 200 OK\r\nContent-Length: 6\r\n\r\nsecure", "-ext", "SAN=ip:127.0.0.1");

		HTTPConnector https = new HTTPConnector(true, "127.0.0.1", server.ss.getLocalPort());
		https.setSSLSettings(SSLContextSelector.protocol_TLSv12, SSLContextSelector.certtype_X509, SSLContextSelector.keystoretype_jks,
				ks, "changeit".toCharArray());
		https.Get("127.0.0.1", "/");
		assertEquals("secure", new String(https.getResponsebody()));
		assertEquals("TLSv1.2", https.getSslprotocol());
		assertTrue(server.request.startsWith("GET / HTTP/1.0"), server.request);
	}

	@Test
	void tlsRefusesUntrustedServer(@TempDir Path dir) throws Exception {
		// the default trust store (the JDK's cacerts) does not hold a self-made certificate
		OneShotServer server = tlsServer(dir.resolve("other.jks").toFile(), "");
		SocketConnector sc = new SocketConnector(true, "127.0.0.1", server.ss.getLocalPort());
		assertThrows(javax.net.ssl.SSLHandshakeException.class, sc::Connect);
		sc.close();
	}

	@Test
	void urlParser() throws Exception {
		URLParser u = new URLParser("https://user:pa:ss@example.test:8443/a/b?x=1&y=2");
		assertEquals("https", u.getProtocol());
		assertEquals("user", u.getUserID());
		assertEquals("pa:ss", u.getPassword());
		assertEquals("example.test", u.getHost());
		assertEquals(8443, u.getPort());
		assertEquals("/a/b", u.getPath());
		assertEquals("x=1&y=2", u.getQueryString());

		u = new URLParser("ftp://files.test");
		assertEquals(21, u.getPort());
		assertEquals("/", u.getPath());
		u = new URLParser("10.0.0.1:9000?a=b:c");
		assertEquals(URLParser.Protocol_SOCKET, u.getProtocol());
		assertEquals("10.0.0.1", u.getHost());
		assertEquals(9000, u.getPort());
		assertEquals("a=b:c", u.getQueryString());

		assertThrows(InvalidFormatException.class, () -> new URLParser("http://user@host"));
		assertThrows(InvalidFormatException.class, () -> new URLParser("gopher://host"));
		assertThrows(InvalidFormatException.class, () -> new URLParser("hostonly"));
		assertThrows(NullPointerException.class, () -> new URLParser(null));
	}

	@Test
	void ipValidatorRules() throws Exception {
		IPValidator v = new IPValidator();
		assertTrue(v.isvalidip("8.8.8.8")); // no rule allows everything
		v.addSettings("192.168.1.10,10.1.0.0/16,172.16.5.0/255.255.255.0");
		assertTrue(v.isvalidip("192.168.001.010"));
		assertTrue(v.isvalidip("10.1.200.3"));
		assertTrue(v.isvalidip("172.16.5.77"));
		assertFalse(v.isvalidip("10.2.0.1"));
		assertFalse(v.isvalidip("172.16.6.1"));
		assertFalse(v.isvalidip("192.168.1.11"));
		assertFalse(v.isvalidip("300.1.1.1"));
		assertThrows(IllegalArgumentException.class, () -> v.addIPRule("1.2.3"));
		assertThrows(IllegalArgumentException.class, () -> v.addMaskRule("1.2.3.256/8"));
		v.removeRules();
		assertTrue(v.isvalidip("10.2.0.1"));
	}

	@Test
	void ipToNumberAndBack() {
		assertEquals(3232235786L, IPTools.converse_ip_to_int("192.168.1.10"));
		assertEquals("192.168.1.10", IPTools.converse_int_to_ip(3232235786L));
		assertEquals("255.255.255.255", IPTools.converse_int_to_ip(IPTools.converse_ip_to_int("255.255.255.255")));
	}
}
