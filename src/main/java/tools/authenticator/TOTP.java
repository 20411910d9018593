package tools.authenticator;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base32;

import tools.Hash;
import tools.Tools;
import tools.codeimg.QRCode;

/**
 * 時間型一次性密碼 (RFC 6238), 與 Authenticator App 相同: HMAC-SHA1, 每 30 秒一個 6 位數密碼
 */
public class TOTP {
	private static final int SECRET_SIZE = 10; // 80 bits, Base32 後 16 字元
	private static final long TIME_STEP = 30_000L; // 30 秒
	private int windowSize = 3; // 前後可接受的時間區間數

	public void setWindowSize(int windowSize) {
		this.windowSize = windowSize;
	}

	/**
	 * 產生新的 Base32 密鑰
	 */
	public static String generateSecretKey() {
		byte[] buffer = new byte[SECRET_SIZE];
		new SecureRandom().nextBytes(buffer);
		return new Base32().encodeToString(buffer);
	}

	/**
	 * Authenticator App 掃描的內容
	 */
	public static String getQRBarcode(String user, String host, String secret) {
		return "otpauth://totp/" + user + "@" + host + "?secret=" + secret;
	}

	/**
	 * getQRBarcode 內容的 QR Code 圖片, 以 data:image/png;base64 URL 表示
	 */
	public static String getQRBarcodeURL(String user, String host, String secret) {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			new QRCode().gen_qrcode(getQRBarcode(user, host, secret), os);
			return "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(os.toByteArray());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 檢查 code 是否為 secret 在 timeMillis 前後 windowSize 個時間區間內的密碼
	 */
	public boolean check_code(String secret, String code, long timeMillis) throws Exception {
		byte[] key = new Base32().decode(secret);
		long step = timeMillis / TIME_STEP;
		for (int i = -windowSize; i <= windowSize; i++) {
			if (generate_code(key, step + i).equals(code)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * RFC 4226 的動態截取, 取 6 位數
	 */
	private static String generate_code(byte[] key, long step) throws Exception {
		byte[] hash = Hash.hmachash(Hash.method_hmacsha1, key, Tools.long2bytes(step));
		int offset = hash[hash.length - 1] & 0xf;
		int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
				| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
		return Tools.Norm(binary % 1_000_000, 6, '0');
	}
}
