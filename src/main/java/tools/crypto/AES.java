/*
 * Wraps JCE AES encryption and decryption around a key, mode, padding and IV held in the instance.
 * The key comes from a constructor, setKey, setSecretkey or generateSecretkeyspec. Encrypt and
 * decrypt build a fresh Cipher on each call from the current mode and padding, so a setter change
 * applies to the next call. main is a command-line front end for encrypting, decrypting and
 * generating keys.
 */
package tools.crypto;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import tools.Tools;

/**
 * 
 * JAVA AES - 密碼為16/24/32個位元組 (128/192/256 bits)
 * 
 */
public class AES {

	private static final String ALGORITHM = "AES";

	public static final String PADDING_PKCS5 = "PKCS5Padding";
	public static final String PADDING_NO = "NoPadding";

	public static final String MODE_CBC = "CBC";
	public static final String MODE_ECB = "ECB";

	private SecretKey secretkey;
	/**
	 * Used only in CBC mode; if left null it becomes 16 zero bytes on first use and is kept, so
	 * the same instance encrypts and decrypts with a matching IV.
	 */
	private byte[] iv;
	/**
	 * The defaults give "AES/ECB/PKCS5Padding"; with PADDING_NO the data length must be a multiple
	 * of 16 bytes.
	 */
	private String mode = MODE_ECB;
	private String padding = PADDING_PKCS5;

	public AES() {
	}

	/**
	 * default use 256 bits
	 * 
	 * @param key
	 * @throws Exception
	 */
	public AES(byte[] key) throws Exception {
		setKey(key, 256);
	}

	public AES(byte[] key, int keysize) throws Exception {
		setKey(key, keysize);
	}

	public AES(SecretKey key) throws Exception {
		this.secretkey = key;
	}

	/**
	 * Short keys are zero-padded to keysize/8 bytes: a 10-byte key with keysize 128 becomes 16
	 * bytes ending in six zeros. Longer keys are kept as given, and Cipher.init later accepts only
	 * 16, 24 or 32 bytes.
	 */
	public void setKey(byte[] key, int keysize) {
		if (key == null || key.length == 0) {
			// Empty keys are rejected with the same NullPointerException as null ones.
			throw new NullPointerException("Key can not be null or empty.");
		}
		int keybytelen = keysize / 8;

		// 如果密鑰不足 keysize/8 個位元組，就以 0 補足
		if (key.length < keybytelen) {
			key = Arrays.copyOf(key, keybytelen);
		}
		this.secretkey = new SecretKeySpec(key, ALGORITHM);
	}

	/**
	 * 產生keygen , 256 = 256 bits = 32 bytes
	 * 
	 * @param keysize
	 * @return
	 * @throws Exception
	 */
	public byte[] generateSecretkeyspec(int keysize) throws Exception {

		KeyGenerator kgen = KeyGenerator.getInstance(ALGORITHM);
		kgen.init(keysize);
		SecretKey skey = kgen.generateKey();
		byte[] raw = skey.getEncoded();
		// The generated key also becomes this instance's key, so encrypt can follow directly.
		this.secretkey = new SecretKeySpec(raw, ALGORITHM);
		return raw;
	}

	/**
	 * 加密
	 * 
	 * @param data
	 * @return
	 */
	public byte[] encrypt(byte[] data) throws Exception {
		return encrypt(data, this.getSecretkey());
	}

	public byte[] encrypt(byte[] data, byte[] key) throws Exception {
		// Raw bytes are used as given, with none of setKey's zero-padding.
		return encrypt(data, new SecretKeySpec(key, ALGORITHM));
	}

	public byte[] encrypt(byte[] data, SecretKey key) throws Exception {
		Cipher c = Cipher.getInstance(ALGORITHM + "/" + this.mode + "/" + this.padding);
		// Compared case-sensitively with MODE_CBC; every other mode string takes the no-IV branch.
		if (this.mode.equals(MODE_CBC)) {
			if (this.iv == null) {
				this.iv = new byte[16];
			}
			IvParameterSpec ivspec = new IvParameterSpec(this.iv);
			c.init(Cipher.ENCRYPT_MODE, key, ivspec);
		} else {
			c.init(Cipher.ENCRYPT_MODE, key);
		}
		return c.doFinal(data);
	}

	/**
	 * 解密
	 * 
	 * @param data
	 * @return
	 * @throws Exception
	 */
	public byte[] decrypt(byte[] data) throws Exception {
		return decrypt(data, this.getSecretkey());
	}

	public byte[] decrypt(byte[] data, byte[] key) throws Exception {
		return decrypt(data, new SecretKeySpec(key, ALGORITHM));
	}

	public byte[] decrypt(byte[] data, SecretKey key) throws Exception {
		Cipher c = Cipher.getInstance(ALGORITHM + "/" + this.mode + "/" + this.padding);
		if (this.mode.equals(MODE_CBC)) {
			if (this.iv == null) {
				this.iv = new byte[16];
			}
			IvParameterSpec ivspec = new IvParameterSpec(this.iv);
			c.init(Cipher.DECRYPT_MODE, key, ivspec);
		} else {
			c.init(Cipher.DECRYPT_MODE, key);
		}
		return c.doFinal(data);
	}

	/**
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		String encrypt_mode = null;
		int keysize = 256;
		String key = null;
		String data = null;
		String encode = "utf-8";
		// Flags that take a value consume the next argument through ++i; when several mode flags
		// are given, the last one wins.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-e")) {
				encrypt_mode = "encrypt";
			} else if (args[i].equalsIgnoreCase("-d")) {
				encrypt_mode = "decrypt";
			} else if (args[i].equalsIgnoreCase("-g")) {
				encrypt_mode = "generate";
				keysize = Integer.parseInt(args[++i]);
			} else if (args[i].equalsIgnoreCase("-data")) {
				data = args[++i];
			} else if (args[i].equalsIgnoreCase("-key")) {
				key = args[++i];
			} else if (args[i].equalsIgnoreCase("-encode")) {
				encode = args[++i];
			}
		}
		if (encrypt_mode == null) {
			System.out.println("Please specify crypt mode. -e to encrypt, -d to decrypt, or -g to generate a key.");
			return;
		}
		try {
			if (encrypt_mode.equalsIgnoreCase("encrypt")) {
				if (data == null) {
					System.out.println("Please specify data to encrypt or decrypt. (Plain text for encrypt and hex value for decrypt)");
					return;
				}
				if (key == null) {
					System.out.println("Please specify key to encrypt or decrypt. (32 chars)");
					return;
				}
				// The key text is converted by Tools.StringToByte and zero-padded to 256 bits by
				// the single-argument constructor.
				AES aes = new AES(Tools.StringToByte(key));
				System.out.println("Encrypt [" + data + "]==>[" + Tools.ByteToHexString(aes.encrypt(data.getBytes(encode))) + "]");
			} else if (encrypt_mode.equalsIgnoreCase("decrypt")) {
				if (data == null) {
					System.out.println("Please specify data to encrypt or decrypt. (Plain text for encrypt and hex value for decrypt)");
					return;
				}
				if (key == null) {
					System.out.println("Please specify key to encrypt or decrypt. (32 chars)");
					return;
				}
				AES aes = new AES(Tools.StringToByte(key));
				// The data goes through the same StringToByte conversion as the key, and the
				// plaintext bytes are decoded with the -encode charset, UTF-8 by default.
				System.out.println("Decrypt [" + data + "]==>[" + (new String(aes.decrypt(Tools.StringToByte(data)), encode)) + "]");
			} else if (encrypt_mode.equalsIgnoreCase("generate")) {
				// Checked here because generateSecretkeyspec passes the size straight to
				// KeyGenerator.init.
				if (!(keysize == 128 || keysize == 192 || keysize == 256)) {
					System.out.println("The keysize just can only be 128, 192 or 256.");
					return;
				}
				AES aes = new AES();
				byte[] keygen = aes.generateSecretkeyspec(keysize);
				System.out.println(ALGORITHM + keysize + " key==>" + Tools.ByteToHexString(keygen));
			} else {
				System.out.println("Encrypt mode (" + encrypt_mode + ") not supported.");
				return;
			}
		} catch (Throwable ex) {
			ex.printStackTrace(System.err);
		}
	}

	public SecretKey getSecretkey() {
		return secretkey;
	}

	public void setSecretkey(SecretKey secretkey) {
		this.secretkey = secretkey;
	}

	public byte[] getIv() {
		return iv;
	}

	public void setIv(byte[] iv) {
		this.iv = iv;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getPadding() {
		return padding;
	}

	public void setPadding(String padding) {
		this.padding = padding;
	}

}
