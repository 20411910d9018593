package tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolsTest {

	@Test
	void creditcardTellsBrandAndChecksLuhn() {
		assertEquals(Creditcard.cardbrand_visa, Creditcard.tell_cardbrand("4111111111111111".toCharArray()));
		assertEquals(Creditcard.cardbrand_mast, Creditcard.tell_cardbrand("5555555555554444".toCharArray()));
		assertEquals(Creditcard.cardbrand_mast, Creditcard.tell_cardbrand("2221000000000009".toCharArray()));
		assertEquals(Creditcard.cardbrand_jcb, Creditcard.tell_cardbrand("3530111333300000".toCharArray()));
		assertEquals(Creditcard.cardbrand_amex, Creditcard.tell_cardbrand("378282246310005".toCharArray()));
		assertEquals(Creditcard.cardbrand_jcb, Creditcard.tell_cardbrand("213100000000000".toCharArray()));
		assertEquals(Creditcard.cardbrand_upop, Creditcard.tell_cardbrand("6212345678901234567".toCharArray()));
		assertEquals(Creditcard.cardbrand_ucard, Creditcard.tell_cardbrand("12345678901".toCharArray()));
		assertTrue(Creditcard.is_cardnumber_valid("4111111111111111".toCharArray()));
		assertFalse(Creditcard.is_cardnumber_valid("4111111111111112".toCharArray()));
	}

	@Test
	void creditcardRefusesBadNumbersAndClearsInput() {
		char[] wronglength = "411111111111".toCharArray();
		assertThrows(IllegalArgumentException.class, () -> Creditcard.tell_cardbrand(wronglength));
		assertArrayEquals(new char[12], wronglength);
		assertThrows(IllegalArgumentException.class, () -> Creditcard.tell_cardbrand("41111111a1111111".toCharArray()));
		assertThrows(IllegalArgumentException.class, () -> Creditcard.tell_cardbrand("9111111111111111".toCharArray()));
	}

	@Test
	void gpsConvertsBothWays() throws Exception {
		JSONObject dms = new JSONObject().put("type", "DMS").put("latitude", "N,25,2,30").put("longitude", "E,121,30,0");
		JSONObject dd = GPS.gpsconverter(dms);
		assertEquals("DD", dd.getString("type"));
		assertEquals("N,25.0416667", dd.getString("latitude"));
		assertEquals("E,121.5000000", dd.getString("longitude"));

		JSONObject back = GPS.gpsconverter(dd);
		assertEquals("DMS", back.getString("type"));
		assertEquals("E,121,30,0.000000", back.getString("longitude"));
		JSONObject again = GPS.gpsconverter(back.put("type", "DMS"));
		assertEquals("N,25.0416667", again.getString("latitude"));
		assertTrue(GPS.gpsconverter(new JSONObject().put("type", "X").put("latitude", "").put("longitude", "")).isEmpty());
	}

	@Test
	void hashDigestsAndHmacs() throws Exception {
		assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD",
				Tools.ByteToHexString(Hash.hash(Hash.method_sha256, "abc".getBytes())));
		assertEquals("900150983CD24FB0D6963F7D28E17F72", Tools.ByteToHexString(Hash.hash(Hash.method_md5, "abc".getBytes())));
		assertEquals("F7BC83F430538424B13298E6AA6FB143EF4D59A14946175997479DBC2D1A3CD8", Tools.ByteToHexString(
				Hash.hmachash(Hash.method_hmacsha256, "key".getBytes(), "The quick brown fox jumps over the lazy dog".getBytes())));
		assertThrows(IllegalArgumentException.class, () -> Hash.hash(null, new byte[1]));
		assertThrows(NullPointerException.class, () -> Hash.hmachash(Hash.method_hmacsha1, null, null));
	}

	@Test
	void textHelpers() throws Exception {
		assertEquals("00042", Tools.Norm(42, 5, '0'));
		assertEquals("ab  ", Tools.Norm("ab", -4, ' '));
		assertEquals("中文 ", Tools.Norm("中文字", -5, ' ')); // chars above 255 take two columns
		assertEquals("abab1", Tools.Norm("1", 5, "ab"));
		assertArrayEquals(new String[] { "a", "b", "" }, Tools.split("a.*b.*", ".*"));
		assertEquals("xbxb", Tools.replace("abab", "a", "x"));
		assertEquals("a--b", Tools.replace("a,b", ',', "--"));
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
			assertEquals("ab", Tools.replace("ab", "", "x"));
			assertArrayEquals(new String[] { "ab" }, Tools.split("ab", ""));
		});
		assertEquals("12", Tools.trim(Tools.TrimType_Both, "0120", '0'));
		assertEquals("1234-5678", Tools.addSplit("12345678", 4, '-'));
		assertEquals("2026/12/17 08:09:10", Tools.TimeFormat(20261217080910L));
		assertNull(Tools.initPara("  ", true));
		assertEquals("\\u4e2dA", Tools.toUniCode("中A"));
		assertThrows(IllegalArgumentException.class, () -> Tools.check_input_data("id", "12a", "[0-9]+", false, 5));
		assertThrows(IllegalArgumentException.class, () -> Tools.check_input_data("id", "123456", null, false, 5));
		assertThrows(NullPointerException.class, () -> Tools.check_input_data("id", null, null, false, 5));
		assertTrue(Tools.isJOSNStringValueNull(new JSONObject().put("k", ""), "k", true));
		assertThrows(IllegalArgumentException.class, () -> Tools.isJOSNStringValueNull(new JSONObject().put("k", 1), "k", true));
	}

	@Test
	void numberAndByteHelpers() throws Exception {
		assertArrayEquals(new byte[] { 10, -1 }, Tools.StringToByte("0AFF"));
		assertEquals("0AFF", Tools.ByteToHexString(new byte[] { 10, -1 }));
		assertEquals("377", Tools.ByteToString(new byte[] { -1 }, 8));
		assertThrows(NumberFormatException.class, () -> Tools.StringToByte("ABC"));
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Tools.int2bytes(0x01020304));
		byte[] head = Tools.generate_headbytes(new byte[300], 2, true);
		assertArrayEquals(new byte[] { 0x01, 0x2E }, head);
		assertEquals(302, Tools.converse_headbytes(head));
		assertThrows(IllegalArgumentException.class, () -> Tools.generate_headbytes(new byte[256], 1, false));
		assertTrue(Tools.isInt("99999999999"));
		assertFalse(Tools.isNumber("1,0"));
	}

	@Test
	void fileCompareAndCopy(@TempDir Path dir) throws Exception {
		File src = Files.write(dir.resolve("src.bin"), new byte[70000]).toFile();
		File dest = dir.resolve("dest.bin").toFile();
		FileTools.file_copy(src.getPath(), dest.getPath());
		assertTrue(Tools.FileCompare(src, dest));
		assertThrows(FileAlreadyExistsException.class, () -> FileTools.file_copy(src, dest));
		Files.writeString(src.toPath(), "changed");
		assertFalse(Tools.FileCompare(src, dest));
		FileTools.file_copy(src, dest, true);
		assertEquals("changed", Files.readString(dest.toPath()));
		File copy = dir.resolve("copy.bin").toFile();
		Tools.FileCopy(src, copy);
		assertTrue(Tools.FileCompare(src, copy));
		assertThrows(Exception.class, () -> Tools.FileCopy(src, copy));
	}

	@Test
	void logWriterToStdoutOrLogger() throws Exception {
		String out = TestLogs.stdout(() -> LogWriter.log(LogWriter.loglevel_error, null, "boom", new IllegalStateException("why")));
		assertTrue(out.matches("(?s)\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d \\[Error\\] boom\njava.lang.IllegalStateException: why.*"), out);
		TestLogs logs = new TestLogs();
		LogWriter.log(LogWriter.loglevel_warn, logs.logger, "careful");
		LogWriter.log(LogWriter.loglevel_fatal, logs.logger, "dead");
		LogWriter.log('9', logs.logger, "other");
		assertEquals("WARN careful\nFATAL dead\nINFO other\n", logs.text().replace("\r", ""));
	}
}
