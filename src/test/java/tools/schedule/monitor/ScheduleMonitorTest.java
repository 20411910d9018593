/*
 * Tests ScheduleMonitor against an in-memory H2 settings database, a GreenMail SMTP server and the
 * stub maxkey server, which hands out serial numbers. setUp writes datasource.xml into a temporary
 * folder, loads the shipped schema, and stores two settings rows that point the monitor at the
 * maxkey server and the mail server. Each test builds a monitor through job(), drives its insert,
 * update and complete calls, then reads the rows back through the Druid pool. The database and the
 * maxkey counters persist across tests, so assertions compare serial numbers with each other
 * rather than with fixed values.
 */
package tools.schedule.monitor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import servermodules.server.MaxkeyServer;
import tools.TestLogs;
import tools.Tools;
import tools.sql.DruidConnectionPoolManager;
import tools.sql.H2Pools;

class ScheduleMonitorTest {
	/**
	 * Turning off the per-method lifecycle keeps one SMTP server for the whole class. The port
	 * that setUp writes into the settings row therefore stays valid for every test.
	 */
	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("uid", "pwd")).withPerMethodLifecycle(false);

	/**
	 * Shared by all tests, because it is static; it holds the datasource.xml that every job()
	 * loads.
	 */
	@TempDir
	static Path conf;

	@BeforeAll
	static void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which getPort() reports for the settings row.
		MaxkeyServer maxkey = new MaxkeyServer(0);
		maxkey.start();
		// the key ScheduleMonitor makes from its own text, padded with zero bytes to 32
		String key = Tools.ByteToHexString(Arrays.copyOf("CHANGE_ME_DATASOURCE_KEY".getBytes("utf-8"), 32));
		// H2Pools builds the URL jdbc:h2:mem:<alias>, so the pool reaches the database opened
		// below only when DB_SETTINGSDB names settingsdb.
		Files.writeString(conf.resolve("datasource.xml"), H2Pools.xml(ScheduleMonitor.DB_SETTINGSDB, "設定pw", key));
		// the schema as shipped, then the two setting rows
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:settingsdb;DB_CLOSE_DELAY=-1", "sa", "設定pw")) {
			// DB_CLOSE_DELAY=-1 keeps this in-memory database alive after the try closes its
			// connection, so the pool later sees the schema and rows.
			c.createStatement().execute("RUNSCRIPT FROM 'classpath:/schedule_monitor.sql'");
			// One statement is reused for both rows; the first row stores host:port of the maxkey
			// server.
			PreparedStatement ps = c.prepareStatement("insert into settings (fieldname, fieldvalue) values (?, ?)");
			ps.setString(1, ScheduleMonitor.HAPROXY_MAXKEY);
			ps.setString(2, "127.0.0.1:" + maxkey.getPort());
			ps.executeUpdate();
			ps.setString(1, ScheduleMonitor.MAILSERVER);
			// The environment attribute becomes the bracketed prefix of the mail subject checked
			// in failedRunIsRecordedAndMailed.
			ps.setString(2, "<MailServerSetting><MailServer host=\"127.0.0.1\" port=\"" + smtp.getSmtp().getPort()
					+ "\" userid=\"uid\" passwd=\"pwd\" environment=\"ENV\"/></MailServerSetting>");
			ps.executeUpdate();
		}
	}

	/** A job run as the README's example joins it. */
	private static ScheduleMonitor job(TestLogs logs, String apId) {
		// Each call makes a fresh monitor with the same apDesc and sourceSystem; sourceSystem
		// appears both in the row and in the mail subject.
		ScheduleMonitor sm = new ScheduleMonitor();
		sm.setLogger(logs.logger);
		sm.loadConfiguration(conf + "/");
		sm.setApId(apId);
		sm.setApDesc("每日對帳");
		sm.setSourceSystem("billing");
		return sm;
	}

	private static ResultSet row(Connection c, long serialno) throws Exception {
		PreparedStatement ps = c.prepareStatement("select * from schedule_monitor where serialno=?");
		ps.setLong(1, serialno);
		ResultSet rs = ps.executeQuery();
		// A missing row fails with its serial number instead of handing back a cursor on no row.
		assertTrue(rs.next(), "no row " + serialno);
		return rs;
	}

	@Test
	void failedRunIsRecordedAndMailed() throws Exception {
		ScheduleMonitor sm = job(new TestLogs(), "job.daily");
		sm.insertScheduleMonitor();
		// The two messages are joined in call order with no separator, which gives the text
		// checked below.
		sm.setErrorOccurred(true);
		sm.appendMessage("connection refused; ");
		sm.appendMessage("retry failed");
		sm.updateScheduleMonitor();

		// A second insert for the same job takes the stub's next counter value, so its serial is
		// exactly one higher.
		ScheduleMonitor next = job(new TestLogs(), "job.daily");
		next.insertScheduleMonitor();
		assertEquals(sm.getSerialno() + 1, next.getSerialno());

		try (Connection c = DruidConnectionPoolManager.getDSConnection(ScheduleMonitor.DB_SETTINGSDB)) {
			ResultSet rs = row(c, sm.getSerialno());
			assertEquals("job.daily", rs.getString("apid"));
			// The error flag is stored as the text "1" or "0".
			assertEquals("1", rs.getString("error_occurred"));
			assertEquals("connection refused; retry failed", rs.getString("message"));
			assertEquals(sm.getStartTime().longValue(), rs.getLong("starttime"));
			assertEquals(sm.getEndTime().longValue(), rs.getLong("endtime"));
			// Fourteen digits is the width of a yyyyMMddHHmmss stamp.
			assertEquals(14, String.valueOf(rs.getLong("timemodified")).length());
			// The next job was inserted but never updated, so its flag stays "0".
			assertEquals("0", row(c, next.getSerialno()).getString("error_occurred"));
		}

		// Waits up to 15 s for the error mail that the update sends.
		assertTrue(smtp.waitForIncomingEmail(15000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("[ENV] 排程錯誤通知_billing(" + Tools.normalizeDate(new Date(), "yyyy/MM/dd") + ")", mail.getSubject());
		// The recipient comes from the MAIL_TO constant, not from the settings row.
		assertEquals(ScheduleMonitor.MAIL_TO, mail.getAllRecipients()[0].toString());
		String html = (String) ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent();
		assertTrue(html.contains("排程名稱: job.daily<br>"), html);
		assertTrue(html.contains("錯誤原因: connection refused; retry failed<br>"), html);
	}

	@Test
	void completeWritesAFullRow() throws Exception {
		ScheduleMonitor sm = job(new TestLogs(), "job.complete");
		sm.insertScheduleMonitor();
		sm.appendMessage("ok");
		sm.updateScheduleMonitor();
		long before = sm.getSerialno();
		sm.completeScheduleMonitor();
		try (Connection c = DruidConnectionPoolManager.getDSConnection(ScheduleMonitor.DB_SETTINGSDB);
				ResultSet rs = c.createStatement().executeQuery("select * from schedule_monitor where apid='job.complete' and serialno<>" + before)) {
			assertTrue(rs.next());
			assertTrue(rs.getLong("serialno") > before);
			assertEquals("每日對帳", rs.getString("apdesc"));
			assertEquals("ok", rs.getString("message"));
			assertEquals("billing", rs.getString("sourcesystem"));
			assertEquals(sm.getEndTime().longValue(), rs.getLong("endtime"));
			assertEquals(14, String.valueOf(rs.getLong("timecreated")).length());
		}
	}

	@Test
	void missingOrLongFieldsWriteNothing() throws Exception {
		TestLogs logs = new TestLogs();
		ScheduleMonitor sm = job(logs, "");
		sm.insertScheduleMonitor();
		sm.completeScheduleMonitor();
		// The exact text shows that insert and complete each logged one error and nothing else;
		// removing \r lets the check pass with either line ending.
		assertEquals("ERROR apId not found.\nERROR apId not found.\n", logs.text().replace("\r", ""));
		// No serial was taken because the insert stopped at the check.
		assertNull(sm.getSerialno());

		sm.setApId("job.long");
		// Fifty-one characters is one over the limit.
		sm.setSourceSystem("s".repeat(51));
		sm.insertScheduleMonitor();
		assertTrue(logs.text().endsWith("ERROR sourceSystem length exceeds the maximum limit(50).\n"), logs.text());
		sm.setSourceSystem("billing");
		sm.completeScheduleMonitor(); // never inserted and updated, so no times
		assertTrue(logs.text().endsWith("ERROR startTime not found.\n"), logs.text());
		try (Connection c = DruidConnectionPoolManager.getDSConnection(ScheduleMonitor.DB_SETTINGSDB);
				ResultSet rs = c.createStatement().executeQuery("select count(*) from schedule_monitor where apid in ('', 'job.long')")) {
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
	}
}
