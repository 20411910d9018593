package tools;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.simple.SimpleLogger;
import org.apache.logging.log4j.util.PropertiesUtil;

/** A log4j Logger whose lines ("LEVEL message") can be read back by the tests. */
public class TestLogs {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	public final Logger logger = new SimpleLogger("test", Level.ALL, false, false, false, false, null, null,
			PropertiesUtil.getProperties(), new PrintStream(out, true, StandardCharsets.UTF_8));

	public synchronized String text() {
		return out.toString(StandardCharsets.UTF_8);
	}

	/** Captures what run prints on System.out. */
	public static String stdout(ThrowingRunnable run) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		System.setOut(new PrintStream(baos, true, StandardCharsets.UTF_8));
		try {
			run.run();
		} finally {
			System.setOut(old);
		}
		return baos.toString(StandardCharsets.UTF_8);
	}

	public interface ThrowingRunnable {
		void run() throws Exception;
	}
}
