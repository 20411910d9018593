package tools.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

import tools.Tools;

class CryptoTest {
	private static final byte[] DATA = "資料 data".getBytes();

	@Test
	void rsaEncryptsBothWaysAndRebuildsKeys() throws Exception {
		RSA rsa = new RSA();
		KeyPair kp = rsa.generateKeypair(1024);
		assertArrayEquals(DATA, rsa.decrypt(rsa.encrypt(DATA, false), true));
		assertArrayEquals(DATA, rsa.decrypt(rsa.encrypt(DATA, true), false));

		RSAPrivateCrtKey pri = (RSAPrivateCrtKey) kp.getPrivate();
		PublicKey pub = RSA.rebuild_publickey(rsa.getModulus(), rsa.getPublicExponent());
		PrivateKey pri2 = RSA.rebuild_privatekey(pri.getModulus(), pri.getPrivateExponent());
		assertArrayEquals(DATA, RSA.decrypt(RSA.encrypt(DATA, pub), pri2));

		byte[] seed = "seed".getBytes();
		assertEquals(new RSA().generateKeypair(1024, seed).getPublic(), new RSA().generateKeypair(1024, seed).getPublic());
	}

	@Test
	void rsaKeysFromPem() throws Exception {
		KeyPair kp = new RSA().generateKeypair(1024);
		byte[] x509 = kp.getPublic().getEncoded();
		byte[] pkcs8 = kp.getPrivate().getEncoded();

		String pubpem = RSA.to_pem_string(x509, RSA.encodetype_x509, RSA.keytype_publickey);
		assertTrue(pubpem.startsWith("-----BEGIN PUBLIC KEY-----"), pubpem);
		assertEquals(kp.getPublic(), RSA.rebuild_publickey(pubpem));
		assertEquals(kp.getPrivate(), RSA.rebuild_privatekey(RSA.to_pem_string(pkcs8, RSA.encodetype_pkcs8, RSA.keytype_privatekey)));
		assertEquals(kp.getPublic(), RSA.rebuild_publickey(java.util.Base64.getEncoder().encodeToString(x509)));
		assertEquals(kp.getPrivate(), RSA.rebuild_privatekey(java.util.Base64.getEncoder().encodeToString(pkcs8)));

		String pkcs1pem = RSA.to_pem_string(RSA.convert_privatekey_to_pkcs1(pkcs8), RSA.encodetype_pkcs1, RSA.keytype_privatekey);
		assertTrue(pkcs1pem.startsWith("-----BEGIN RSA PRIVATE KEY-----"), pkcs1pem);
		assertEquals(kp.getPrivate(), RSA.rebuild_privatekey(pkcs1pem));

		String pkcs1pub = RSA.to_pem_string(RSA.convert_publickey_to_pkcs1(x509), RSA.encodetype_pkcs1, RSA.keytype_publickey);
		assertThrows(UnsupportedOperationException.class, () -> RSA.rebuild_publickey(pkcs1pub));
		assertThrows(UnsupportedOperationException.class, () -> RSA.to_pem_string(x509, RSA.encodetype_x509, RSA.keytype_privatekey));
	}

	@Test
	void desFromCodeWithEachMode() throws Exception {
		DES cbc = new DES("DES/CBC/PKCS5Padding", "abcdefgh", "12345678");
		assertArrayEquals(DATA, cbc.decrypt(cbc.encrypt(DATA)));
		DES ecb = new DES("DES/ECB/PKCS5Padding", (String) null, "12345678");
		assertArrayEquals(DATA, ecb.decrypt(ecb.encrypt(DATA)));
		assertFalse(Tools.ByteToHexString(cbc.encrypt(DATA)).equals(Tools.ByteToHexString(ecb.encrypt(DATA))));
		DES noiv = new DES();
		noiv.setDeskey("12345678");
		DES other = new DES();
		other.setDeskey("12345678");
		assertArrayEquals(DATA, other.decrypt(noiv.encrypt(DATA))); // default CBC without an IV

		DES nopad = new DES("DES/CBC/NoPadding", "abcdefgh", "12345678");
		nopad.setPaddingvalue((byte) 0x20);
		byte[] enc = nopad.encrypt("abc".getBytes());
		assertEquals(8, enc.length);
		assertEquals("abc     ", new String(nopad.decrypt(enc)));
	}

	@Test
	void desRefusesBadKeysAndIv() {
		assertThrows(IllegalArgumentException.class, () -> new DES("DES/CBC/PKCS5Padding", "abcdefgh", "1234567"));
		assertThrows(IllegalArgumentException.class, () -> new DES("DES/CBC/PKCS5Padding", "abc", "12345678"));
		assertThrows(NullPointerException.class, () -> new DES(null, "abcdefgh", "12345678"));
		assertThrows(NullPointerException.class, () -> new DES().encrypt(null));
	}

	@Test
	void tripleDesFromCode() throws Exception {
		SecretKey key = TripleDES.generateKey();
		SecretKey same = TripleDES.readKey(TripleDES.retrieveKey(key));
		assertArrayEquals(DATA, TripleDES.decrypt(same, TripleDES.encrypt(key, DATA)));
	}

	@Test
	void aesModesAndShortKey() throws Exception {
		AES aes = new AES("short".getBytes()); // padded with zeros to 32 bytes
		assertArrayEquals(DATA, aes.decrypt(aes.encrypt(DATA)));
		assertArrayEquals(DATA, new AES(Tools.StringToByte("73686F7274" + "00".repeat(27))).decrypt(aes.encrypt(DATA)));
		AES cbc = new AES();
		cbc.generateSecretkeyspec(128);
		cbc.setMode(AES.MODE_CBC);
		assertArrayEquals(DATA, cbc.decrypt(cbc.encrypt(DATA)));
		assertThrows(NullPointerException.class, () -> new AES(new byte[0]));
	}
}
