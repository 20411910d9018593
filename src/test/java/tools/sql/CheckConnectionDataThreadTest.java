/*
 * Tests CheckConnectionDataThread, which compares each Druid pool's active count with a limit.
 * When a pool is over that limit, the thread mails an HTML report, or logs an error when no mail
 * host is set. Each test holds one pooled connection, so the count of 1 is over the limit of 0.
 */
package tools.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import tools.TestLogs;

class CheckConnectionDataThreadTest {
	/**
	 * With GreenMail's default per-method lifecycle each test gets a fresh server, so
	 * logsInsteadWhenMailIsNotSetUp can expect zero messages.
	 */
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("uid", "pwd"));

	private CheckConnectionDataThread monitor(TestLogs logs) {
		CheckConnectionDataThread t = new CheckConnectionDataThread();
		t.setLogger(logs.logger);
		// With a limit of 0, a single held connection already counts as over.
		t.setCheckactivecount(0);
		t.setThreadtime(60_000); // the first check runs at start()
		t.setMailenvironment("ENV");
		t.setMailservicename("service");
		t.setDaemon(true); // runs until interrupted
		return t;
	}

	@Test
	void mailsWhenActiveCountIsOverTheLimit() throws Exception {
		// H2Pools gives every pool max-active 3, which the mail reports below.
		H2Pools.register("checkpool", "pw");
		// The connection stays open until the mail has arrived, so the check sees it active.
		try (Connection held = DruidConnectionPoolManager.getDSConnection("checkpool")) {
			CheckConnectionDataThread t = monitor(new TestLogs());
			t.setMailhost("127.0.0.1");
			t.setMailport(smtp.getSmtp().getPort());
			t.setMailuid("uid");
			t.setMailpwd("pwd");
			t.setFrommail("service@test.example");
			t.setFromname("監控服務");
			t.setNotifyemail("it@test.example");
			t.start();
			assertTrue(smtp.waitForIncomingEmail(15000, 1));
		}
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("[ENV][service] Connection 監控資料", mail.getSubject());
		InternetAddress from = (InternetAddress) mail.getFrom()[0];
		assertEquals("service@test.example", from.getAddress());
		assertEquals("監控服務", from.getPersonal());
		assertEquals("it@test.example", mail.getAllRecipients()[0].toString());
		var body = ((MimeMultipart) mail.getContent()).getBodyPart(0);
		assertTrue(body.isMimeType("text/html"));
		String html = (String) body.getContent();
		// The active count is shown in red.
		assertTrue(html.contains("資料庫名稱: checkpool<br><font color=\"red\">activecount: 1</font><br>maxactive: 3"), html);
	}

	@Test
	void interruptStopsTheMonitor() throws Exception {
		TestLogs logs = new TestLogs();
		CheckConnectionDataThread t = monitor(logs);
		t.start();
		// Polls for up to 10 s for the thread's log line, so the interrupt reaches a running
		// thread.
		for (int i = 0; i < 100 && !logs.text().contains("監控Connection連線數Thread"); i++) {
			Thread.sleep(100);
		}
		t.interrupt();
		t.join(5000);
		// join with a timeout does not fail by itself; a thread still alive fails here, with the
		// log as the message.
		assertFalse(t.isAlive(), logs.text());
	}

	@Test
	void logsInsteadWhenMailIsNotSetUp() throws Exception {
		H2Pools.register("checkpool2", "pw");
		TestLogs logs = new TestLogs();
		try (Connection held = DruidConnectionPoolManager.getDSConnection("checkpool2")) {
			monitor(logs).start();
			for (int i = 0; i < 100 && !logs.text().contains("超過連線數"); i++) {
				Thread.sleep(100);
			}
		}
		// The error line is followed by the JSON array of pool figures.
		assertTrue(logs.text().contains("ERROR [ENV] ██【 監控Connection超過連線數 】\n["), logs.text());
		assertTrue(logs.text().contains("\"alias\":\"checkpool2\""), logs.text());
		assertEquals(0, smtp.getReceivedMessages().length);
	}
}
