/*
 * Tests the tools.sql helpers against an H2 pool "sqltest" that is registered once under a random
 * AES key. Covered are pool registration errors and figures, Archive's parameter binding, SQL
 * logging and closing, and PageSeperator paging into handler objects or JSON. Table t11 holds 450
 * rows: t1 runs from 1 to 450, t2 is "name"+t1, and t10 alternates even and odd, so 225 rows are
 * odd. The tests only read this data.
 */
package tools.sql;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.jdom.input.SAXBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.sql.pageseperate.PageSeperateImp;
import tools.sql.pageseperate.PageSeperator;

class SqlTest {

	@BeforeAll
	static void pool() throws Exception {
		H2Pools.register("sqltest", "密碼pw");
		try (Connection c = DruidConnectionPoolManager.getDSConnection("sqltest"); Statement st = c.createStatement()) {
			st.execute("create table t11 (t1 int primary key, t2 varchar(20), t10 varchar(10))");
			for (int i = 1; i <= 450; i++) {
				st.execute("insert into t11 values (" + i + ", 'name" + i + "', '" + (i % 2 == 0 ? "even" : "odd") + "')");
			}
		}
	}

	@Test
	void poolFromXmlWithEncryptedPasswordAndItsFigures() throws Exception {
		try (Connection held = DruidConnectionPoolManager.getConnection("sqltest")) {
			JSONArray data = DruidConnectionPoolManager.getCheckConnectionData();
			JSONObject mine = null;
			for (int i = 0; i < data.length(); i++) {
				if (data.getJSONObject(i).getString("alias").equals("sqltest")) mine = data.getJSONObject(i);
			}
			// The held connection makes the active count 1; once the try closes it, the count
			// returns to 0.
			assertEquals(1, mine.getInt("activecount"));
			assertEquals(3, mine.getInt("maxactive"));
		}
		assertEquals(0, DruidConnectionPoolManager.getDatasource("sqltest").getActiveCount());
	}

	@Test
	void poolErrors() throws Exception {
		// An unknown alias raises NullPointerException with a message that names the alias.
		NullPointerException ex = assertThrows(NullPointerException.class, () -> DruidConnectionPoolManager.getDSConnection("nosuchpool"));
		assertEquals("Data source(nosuchpool) not found!", ex.getMessage());
		// Without its driver-url element, registration throws before it connects and names the
		// missing element.
		String xml = H2Pools.xml("broken", "pw", "00".repeat(32)).replaceAll("<driver-url>.*</driver-url>", "");
		ex = assertThrows(NullPointerException.class, () -> DruidConnectionPoolManager.register_datasources(
				new SAXBuilder().build(new StringReader(xml)).getRootElement(), "00".repeat(32)));
		assertEquals("Element 'driver-url' not found!", ex.getMessage());
		// a password encrypted under another key does not decrypt
		String other = H2Pools.xml("wrongkey", "pw", "11".repeat(32));
		// Any exception type is accepted here.
		assertThrows(Exception.class, () -> DruidConnectionPoolManager.register_datasources(
				new SAXBuilder().build(new StringReader(other)).getRootElement(), "00".repeat(32)));
	}

	@Test
	void statementBindingAndSqlLog() throws Exception {
		ArrayList<Parameter> ps = new ArrayList<Parameter>();
		ps.add(new Parameter(Archive.typedef_string, "s"));
		ps.add(new Parameter(Archive.typedef_int, 2));
		ps.add(new Parameter(Archive.typedef_long, 3L));
		ps.add(new Parameter(Archive.typedef_double, 4.5d));
		ps.add(new Parameter(Archive.typedef_float, 5.5f));
		ps.add(new Parameter(Archive.typedef_bytearray, new byte[] { 10, -1 }));
		ps.add(new Parameter(Archive.typedef_date, Date.valueOf("2026-12-17")));
		ps.add(new Parameter(Archive.typedef_timestamp, Timestamp.valueOf("2026-12-17 08:09:10")));
		StringBuilder sql = new StringBuilder("select ?, ?, ?, ?, ?, ?, ?, ?");
		// printSQL appends each value in brackets after the SQL. The byte array {10, -1} prints as
		// upper-case hex "0AFF", the date as yyyyMMdd and the timestamp as yyyyMMddHHmmss.
		assertEquals("select ?, ?, ?, ?, ?, ?, ?, ?[s][2][3][4.5][5.5][0AFF][20261217][20261217080910]", Archive.printSQL(sql, ps));

		Connection c = DruidConnectionPoolManager.getDSConnection("sqltest");
		PreparedStatement st = c.prepareStatement(sql.toString());
		// Values are bound in list order, to positions 1 through 8.
		Archive.fillPreparedStatement(st, ps);
		ResultSet rs = st.executeQuery();
		assertTrue(rs.next());
		assertEquals("s", rs.getString(1));
		assertEquals(3L, rs.getLong(3));
		assertArrayEquals(new byte[] { 10, -1 }, rs.getBytes(6));
		assertEquals(Timestamp.valueOf("2026-12-17 08:09:10"), rs.getTimestamp(8));
		Archive.closeDBObject(rs);
		Archive.closeObject(st);
		Archive.closeDBPoolObject(c);
		assertTrue(st.isClosed());
		assertTrue(c.isClosed());
		// A null parameter list gives null instead of the SQL text.
		assertNull(Archive.printSQL(sql, null));
	}

	/** Rows of t11 with RNUM, H2 syntax; where is the inner filter. */
	static class T11Pages extends PageSeperator {
		final String where;

		T11Pages(String where) {
			this.where = where;
		}

		/**
		 * The filter's placeholders come before the two RNUM bounds, so the added parameters bind
		 * first and the page bounds after them. The range is half-open: page 3 at 100 rows a page
		 * covers RNUM 201 to 300.
		 */
		public String compose_processsql() {
			return "SELECT * FROM (SELECT A.*, ROW_NUMBER() OVER (ORDER BY t1) RNUM FROM (select t1, t2 from t11 " + where
					+ ") A) B WHERE RNUM >= ? AND RNUM < ?";
		}

		public String compose_countsql() {
			// The count query sets totalcount, and totalpages rounds up: 225 rows at 100 a page
			// gives 3 pages.
			return "SELECT COUNT(*) FROM (select t1 from t11 " + where + ") A";
		}
	}

	public static class Row implements PageSeperateImp {
		String text;

		/**
		 * Called once per result row of the page.
		 */
		public void init(ResultSet rs) throws Exception {
			text = rs.getInt("t1") + ":" + rs.getString("t2");
		}
	}

	@Test
	void pagedQueryIntoObjects() throws Exception {
		T11Pages pages = new T11Pages("where t10=?");
		pages.addParameter(new Parameter(Archive.typedef_string, "odd"));
		pages.setCountperpage(100);
		pages.setCurrentpage(3);
		try (Connection c = DruidConnectionPoolManager.getDSConnection("sqltest")) {
			List<?> rows = pages.process(c, Row.class.getName());
			assertEquals(225, pages.getTotalcount());
			assertEquals(3, pages.getTotalpages());
			// Page 3 of the odd rows runs from RNUM 201 to 225, 25 rows in all. Odd row number 201
			// has t1 = 401.
			assertEquals(25, rows.size());
			assertEquals("401:name401", ((Row) rows.get(0)).text);
		}
	}

	@Test
	void pagedQueryWithoutParametersIntoJson() throws Exception {
		T11Pages pages = new T11Pages("");
		// With countperpage unset, the 200-row default applies, so page 2 covers RNUM 201 to 400.
		pages.setCurrentpage(2);
		try (Connection c = DruidConnectionPoolManager.getDSConnection("sqltest")) {
			List<?> rows = pages.process(c, (String) null);
			assertEquals(3, pages.getTotalpages()); // 450 rows at 200 a page
			assertEquals(200, rows.size());
			// With no handler, each row becomes a JSONObject keyed by lower-case column names,
			// including the outer RNUM, with values read back as strings.
			JSONObject first = (JSONObject) rows.get(0);
			assertEquals("201", first.getString("t1"));
			assertEquals("name201", first.getString("t2"));
			assertEquals("201", first.getString("rnum"));

			pages.setCurrentpage(4); // past the last page
			// Page 4 would start at RNUM 601, past the 450 rows, so the result is an empty list.
			assertTrue(pages.process(c, (String) null).isEmpty());

			T11Pages none = new T11Pages("where t10='none'");
			none.setCurrentpage(1);
			// A filter that matches nothing gives null, not an empty list.
			assertNull(none.process(c, Row.class));
			// An unknown handler class name throws ClassNotFoundException when the page has rows.
			assertThrows(ClassNotFoundException.class, () -> pages.process(c, "no.such.Handler"));
		}
	}
}
