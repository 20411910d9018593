/*
 * Tests Processor, a thread that keeps a Connector socket open, reads replies through an
 * InputReceiver and passes each Sender its reply by key, or times the Sender out. A loopback
 * server echoes each JSON line's msgid with code "OK-"+msgid. Receiver files each reply under its
 * msgid, and Request's check removes the reply filed under its own key. The tests cover routing of
 * concurrent replies, timeouts, reconnecting after the server drops the connection, and a reply
 * that arrives before any check.
 */
package tools.threads.hostconn;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import tools.TestLogs;

class ProcessorTest {

	/** Reads each reply line as the class comment shows. */
	static class Receiver extends InputReceiver {
		public void analyze() throws Exception {
			BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
			String msg;
			// Reads until the stream ends, filing each reply line under its msgid.
			while ((msg = br.readLine()) != null) {
				ReceiveData rd = new ReceiveData(msg);
				setData(rd.getMsgId(), rd);
			}
		}
	}

	/** Sends one request under its key and keeps the reply, as the class comment shows. */
	static class Request extends Sender {
		final String key;
		volatile ReceiveData reply;
		volatile boolean timedout;

		Request(String key) {
			this.key = key;
		}

		public void send() throws Exception {
			OutputStream os = c.getOutputstream();
			os.write((new JSONObject().put("msgid", key) + "\n").getBytes(StandardCharsets.UTF_8));
			os.flush();
		}

		public boolean check() {
			// remove takes each reply only once; false means it has not arrived yet.
			ReceiveData rd = (ReceiveData) remove(key);
			if (rd == null) return false;
			reply = rd;
			return true;
		}

		/**
		 * Reached when no reply came before the timeout, as the silent request shows.
		 */
		public void timeoutinterrupt() {
			timedout = true;
		}
	}

	/** Answers each request line with its msgid and a code; "silent" gets no reply, "bye" closes. */
	private static void serve(ServerSocket ss) {
		while (true) {
			// Serves one connection at a time; after "bye" closes the socket, the loop accepts the
			// Processor's next connection.
			try (Socket s = ss.accept()) {
				BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				String line;
				while ((line = br.readLine()) != null) {
					String msgid = new JSONObject(line).getString("msgid");
					if (msgid.equals("bye")) break;
					// Requests named silent are never answered, so they must time out.
					if (msgid.startsWith("silent")) continue;
					s.getOutputStream().write((new JSONObject().put("msgid", msgid).put("code", "OK-" + msgid) + "\n").getBytes(StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				return;
			}
		}
	}

	private static void waitFor(TestLogs logs, String text, int times) throws Exception {
		// split with -1 yields one more piece than there are matches. Two "完成連線" lines, for
		// example, give 3 pieces. The loop waits up to 5 s for the text to appear times times; the
		// text is used as a regex.
		for (int i = 0; i < 100 && logs.text().split(text, -1).length <= times; i++) {
			Thread.sleep(50);
		}
		assertEquals(times + 1, logs.text().split(text, -1).length, logs.text());
	}

	private static Request run(Processor p, String key) throws Exception {
		Request r = new Request(key);
		p.process(r);
		return r;
	}

	/** A Processor connected to a new loopback server. */
	private static Processor connect(TestLogs logs, ServerSocket ss, int timeout, int checktime) throws Exception {
		Thread server = new Thread(() -> serve(ss));
		server.setDaemon(true); // left open: the Processor would otherwise reconnect in a loop
		server.start();
		Processor p = new Processor();
		p.setLogger(logs.logger);
		p.setConnector(new Connector(false, "127.0.0.1", ss.getLocalPort()));
		p.setInputreceiver(new Receiver());
		p.setTimeout(timeout);
		p.setChecktime(checktime);
		p.setDaemon(true); // runs forever by design
		p.start();
		waitFor(logs, "完成連線", 1);
		return p;
	}

	@Test
	void repliesReachTheirSendersAndUnansweredOnesTimeOut() throws Exception {
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		TestLogs logs = new TestLogs();
		Processor p = connect(logs, ss, 600, 200);
		assertTrue(logs.text().contains("連線到 127.0.0.1:" + ss.getLocalPort()), logs.text());

		Request a = run(p, "a1"), b = run(p, "b2"), silent = run(p, "silent3");
		// Each Request is a thread that Processor starts; joining waits until each has either its
		// reply or its timeout.
		for (Request r : new Request[] { a, b, silent }) r.join(5000);
		assertEquals("OK-a1", a.reply.getData().get("code"));
		assertEquals("OK-b2", b.reply.getData().get("code"));
		assertFalse(a.timedout || b.timedout);
		assertNull(silent.reply);
		assertTrue(silent.timedout);

		// the server drops the connection: the Processor connects again and goes on
		run(p, "bye").join(5000);
		// The second connect log line shows that the Processor reconnected.
		waitFor(logs, "完成連線", 2);
		Request after = run(p, "c3");
		after.join(5000);
		assertEquals("OK-c3", after.reply.getData().get("code"));
	}

	@Test
	void replyThatCameBeforeTheSenderWaitedIsTakenAtOnce() throws Exception {
		Processor p = connect(new TestLogs(), new ServerSocket(0, 5, InetAddress.getLoopbackAddress()), 20_000, 10_000);
		Request r = new Request("slow") {
			public void send() throws Exception {
				super.send();
				// The reply is filed during this pause, before the Processor starts waiting for
				// it.
				Thread.sleep(200); // the reply comes in meanwhile
			}
		};
		long start = System.currentTimeMillis();
		p.process(r);
		r.join(5000);
		assertEquals("OK-slow", r.reply.getData().get("code"));
		// Two seconds is far below the 10,000 check time and the 20,000 timeout, so the waiting
		// reply must be taken at once.
		assertTrue(System.currentTimeMillis() - start < 2000);
	}
}
