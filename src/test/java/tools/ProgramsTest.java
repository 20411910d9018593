package tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.authenticator.AuthTest;
import tools.codeimg.TestCodeImgs;
import tools.crypto.AES;
import tools.crypto.DES;
import tools.crypto.TripleDES;
import tools.threads.limitcontrol.Assigner;
import tools.threads.limitcontrol.Processor;
import tools.threads.limitcontrol.SampleMain;

/** Each program with a main, started with the arguments its README command gives. */
class ProgramsTest {
	@TempDir
	Path dir;

	private static String group(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(m.find(), text);
		return m.group(1);
	}

	@Test
	void changFileEncodingConvertsAndKeepsOriginal() throws Exception {
		Path sub = Files.createDirectories(dir.resolve("sub"));
		Files.write(sub.resolve("a.txt"), "中文\r\n字".getBytes(Charset.forName("big5")));
		ChangFileEncoding.main(new String[] { "-path", dir.toString(), "-orig_encoding", "big5", "-new_encoding", "utf-8", "-ignore_ext", "bak" });
		assertEquals("中文\n字\n", Files.readString(sub.resolve("a.txt")));
		assertArrayEquals("中文\r\n字".getBytes(Charset.forName("big5")), Files.readAllBytes(sub.resolve("a.txt.bak")));

		Path bad = Files.createDirectories(dir.resolve("bad"));
		Files.writeString(bad.resolve("b.txt"), "text");
		ChangFileEncoding.main(new String[] { "-path", bad.toString(), "-orig_encoding", "no-such", "-new_encoding", "utf-8", "-ignore_ext", "bak" });
		assertEquals("text", Files.readString(bad.resolve("b.txt")));
	}

	@Test
	void fileToolsListsRecentlyModified() throws Exception {
		File old = Files.writeString(Files.createDirectories(dir.resolve("d")).resolve("old.txt"), "o").toFile();
		old.setLastModified(Tools.parseDateString("20200101", "yyyyMMdd").getTime());
		Files.writeString(dir.resolve("new.txt"), "n");
		Files.createSymbolicLink(dir.resolve("broken"), dir.resolve("missing")); // neither a file nor a folder
		String out = TestLogs.stdout(() -> FileTools.main(new String[] { "list_recent_modified", dir.toString(), "20210101" }));
		assertTrue(out.contains("new.txt) matches!"), out);
		assertFalse(out.contains("old.txt"), out);
	}

	@Test
	void dataMaskShowsItsModes() throws Exception {
		String out = TestLogs.stdout(() -> DataMask.main(new String[0]));
		assertEquals("MaskType_Left==>******7339451014\nMaskType_Right==>434411733945****\nMaskType_LeftAndRight==>******733945****\n"
				+ "MaskType_Center1==>43441******51014\nMaskType_Center2==>434******9451014\nMaskType_Dash1==>*****17339*****4\n"
				+ "MaskType_Dash2==>43441*****45101*\n", out.replace("\r", "").replaceAll("(?m)^[^M].*\n", ""));
	}

	@Test
	void aesGeneratesEncryptsAndDecrypts() throws Exception {
		String key = group("AES256 key==>([0-9A-F]{64})", TestLogs.stdout(() -> AES.main(new String[] { "-g", "256" })));
		String enc = group("==>\\[([0-9A-F]+)\\]", TestLogs.stdout(() -> AES.main(new String[] { "-e", "-data", "秘密 text", "-key", key })));
		String out = TestLogs.stdout(() -> AES.main(new String[] { "-d", "-data", enc, "-key", key }));
		assertTrue(out.contains("==>[秘密 text]"), out);
	}

	@Test
	void desEncryptsAndDecryptsWithModePaddingAndIv() throws Exception {
		String[] opts = { "-t", "CBC", "-p", "nopadding", "0B", "-iv", "abcdefgh", "-key", "12345678" };
		String enc = group("==>\\[([0-9A-F]+)\\]", TestLogs.stdout(() -> DES.main(concat(new String[] { "-e", "-data", "hello" }, opts))));
		assertEquals(16, enc.length()); // one 8-byte block, padded with 0B
		String out = TestLogs.stdout(() -> DES.main(concat(new String[] { "-d", "-data", enc }, opts)));
		assertTrue(out.contains("==>[hello\u000b\u000b\u000b]"), out);
	}

	private static String[] concat(String[] a, String[] b) {
		String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@Test
	void tripleDesGeneratesEncryptsAndDecrypts() throws Exception {
		assertTrue(TestLogs.stdout(() -> TripleDES.main(new String[] { "-g" })).matches("(?s).*The key is \\[[0-9A-F]{48}\\].*"));
		String enc = group("Encrypted==>\\[([0-9A-F]+)\\]", TestLogs.stdout(() -> TripleDES.main(new String[] { "-k", "mykey", "-e", "hello" })));
		String out = TestLogs.stdout(() -> TripleDES.main(new String[] { "-k", "mykey", "-d", enc }));
		assertTrue(out.contains("Decrypted==>hello"), out);
	}

	@Test
	void authTestPrintsQrCodeUrl() throws Exception {
		String out = TestLogs.stdout(() -> AuthTest.main(new String[0]));
		assertTrue(out.startsWith("url:data:image/png;base64,iVBOR"), out);
	}

	@Test
	void testCodeImgsReadsBackBothImages() throws Exception {
		new File("/garbage").mkdirs();
		String out = TestLogs.stdout(() -> TestCodeImgs.main(new String[0]));
		assertTrue(out.contains("result=1234567890123456"), out);
		assertTrue(out.contains("result=小華我愛妳"), out);
	}

	@Test
	void sampleMainStartsEveryRound() throws Exception {
		String out = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> TestLogs.stdout(() -> SampleMain.main(new String[0])));
		assertTrue(out.contains("k==>9"), out);
	}

	@Test
	void aWorkThatThrowsStillFreesItsPlace() throws Exception {
		ArrayList<Processor> works = new ArrayList<>();
		works.add(new Processor("fails", () -> { throw new IllegalStateException("work failed"); }));
		works.add(new Processor("next", () -> { }));
		Assigner a = new Assigner(works, 1);
		a.start();
		a.join(5000);
		assertFalse(a.isAlive()); // both works were started
	}
}
