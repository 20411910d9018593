package tools.authenticator;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.Test;

import tools.codeimg.QRCode;

class TOTPTest {
	// RFC 6238 appendix B: the ASCII secret "12345678901234567890", SHA-1, at 59 s gives 94287082
	private static final String SECRET = new Base32().encodeToString("12345678901234567890".getBytes());

	@Test
	void acceptsRfcCodeWithinWindowOnly() throws Exception {
		TOTP totp = new TOTP();
		totp.setWindowSize(1);
		assertTrue(totp.check_code(SECRET, "287082", 59_000L));
		assertTrue(totp.check_code(SECRET, "287082", 59_000L + 30_000L)); // one step later, inside the window
		assertFalse(totp.check_code(SECRET, "287082", 59_000L + 3_600_000L));
		assertFalse(totp.check_code(SECRET, "287083", 59_000L));
		assertFalse(totp.check_code(SECRET, "", 59_000L));
		// RFC 6238 at 1111111109 s: 07081804, so the leading zero is kept
		assertTrue(totp.check_code(SECRET, "081804", 1_111_111_109_000L));
	}

	@Test
	void qrCodeUrlHoldsTheOtpauthText() throws Exception {
		String secret = TOTP.generateSecretKey();
		assertEquals(10, new Base32().decode(secret).length);
		String text = TOTP.getQRBarcode("tester@demo.example", "Payment", secret);
		assertEquals("otpauth://totp/tester@demo.example@Payment?secret=" + secret, text);
		String url = TOTP.getQRBarcodeURL("tester@demo.example", "Payment", secret);
		assertTrue(url.startsWith("data:image/png;base64,"));
		byte[] png = Base64.getDecoder().decode(url.substring("data:image/png;base64,".length()));
		assertEquals(text, new QRCode().parse_qrcode(new ByteArrayInputStream(png)));
	}
}
