/*
 * Drives the TOTP helper by hand: a secret generated once at class load is shared by the QR URL
 * and QR image tests, and main runs only the URL test.
 */
package tools.authenticator;

public class AuthTest {
	private static String secret = TOTP.generateSecretKey();

	public static void getQRBarcodeURLtest() {
		String url = TOTP.getQRBarcodeURL("tester@demo.example", "Payment", secret);
		System.out.println("url:" + url);
	}

	public static void getQRBarcodetest() {
		String qrcode = TOTP.getQRBarcode("tester@demo.example", "Payment", secret);
		System.out.println("qrcode:" + qrcode + ",key:" + secret);
	}

	public static void verifyTest() throws Exception {
		String code = "544689";
		// Overwrites the shared static secret, so any test run after this in the same process uses
		// this value.
		secret = "YOUR_TOTP_SECRET";
		long t = System.currentTimeMillis();

		TOTP ga = new TOTP();
		ga.setWindowSize(5);

		boolean r = ga.check_code(secret, code, t);
		System.out.println("檢查code是否正確？" + r);
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			getQRBarcodeURLtest();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
