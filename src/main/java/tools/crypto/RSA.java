/*
 * Performs RSA encryption and decryption through JCE, either with a KeyPair stored in the instance
 * or, in the static overloads, with a key the caller passes in. The instance methods read the
 * stored pair, so the two-key constructor or generateKeypair must run first, and each
 * generateKeypair call replaces the pair. The rebuild_* methods recreate keys from a modulus and
 * exponent, from DER bytes, or from PEM/base64 text. The text forms strip boundary lines, choose
 * an encoding from the header, and then delegate to the byte forms. The convert_* methods and
 * to_pem_string use Bouncy Castle to extract PKCS#1 structures and to write PEM text.
 */
package tools.crypto;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;

import tools.Base64;

public class RSA {

    public static final String ALGORITHM = "RSA";
    /**
     * A transformation name callers can pass to the overloads that take an algorithm string.
     */
    public static final String ALGORITHM_PADDING1 = "RSA/ECB/PKCS1Padding";
    /**
     * Null until the two-key constructor or generateKeypair sets it. Both instance encrypt/decrypt
     * and getModulus/getPublicExponent dereference it.
     */
    private KeyPair keypair;
    /**
     * These encodetype and keytype values are compared with case-sensitive equals in the rebuild
     * methods and in to_pem_string.
     */
    public static final String encodetype_pkcs1 = "pkcs1";
    public static final String encodetype_pkcs8 = "pkcs8";
    public static final String encodetype_x509 = "x509";
    public static final String keytype_publickey = "publickey";
    public static final String keytype_privatekey = "privatekey";

    public RSA() {
    }

    public RSA(PublicKey publickey, PrivateKey privatekey) {
        this.keypair = new KeyPair(publickey, privatekey);
    }

    /**
     * The default key size is 4096 bits.
     */
    public KeyPair generateKeypair() throws Exception {
        return this.generateKeypair(4096);
    }

    public KeyPair generateKeypair(int bitsize) throws Exception {
        return this.generateKeypair(bitsize, null);
    }

    /**
     * With a seed, SHA1PRNG is seeded before its first output, which replaces its self-seeding.
     * With the usual provider, the same seed and bitsize then reproduce the same pair. Without a
     * seed, the generator's default randomness is used.
     */
    public KeyPair generateKeypair(int bitsize, byte[] seed) throws Exception {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM);

        if (seed != null) {
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            sr.setSeed(seed);
            keyGen.initialize(bitsize, sr);
        } else {
            keyGen.initialize(bitsize);
        }
        KeyPair key = keyGen.generateKeyPair();
        // The pair is stored so that later instance encrypt/decrypt calls and the modulus/exponent
        // getters use this key.
        keypair = key;
        return key;
    }

    /**
     * The transformation "RSA" takes the provider's default mode and padding. If that padding is
     * PKCS#1 v1.5, as in the SunJCE provider, input is limited to the modulus size in bytes minus
     * 11, for example 512 - 11 = 501 bytes for a 4096-bit key. withprivatekey selects the private
     * key instead of the public one.
     */
    public byte[] encrypt(byte[] data, boolean withprivatekey) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, (withprivatekey ? keypair.getPrivate() : keypair.getPublic()));
        return cipher.doFinal(data);
    }

    public byte[] encrypt(byte[] data, boolean withprivatekey, String algorithm) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, (withprivatekey ? keypair.getPrivate() : keypair.getPublic()));
        return cipher.doFinal(data);
    }

    /**
     * The static overloads need no instance state and work with any Key the caller supplies.
     */
    public static byte[] encrypt(byte[] data, Key key) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    public static byte[] encrypt(byte[] data, Key key, String algorithm) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * The key chosen must be the counterpart of the one used to encrypt. Data encrypted with
     * withprivatekey true is decrypted here with withprivatekey false.
     */
    public byte[] decrypt(byte[] data, boolean withprivatekey) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, (withprivatekey ? keypair.getPrivate() : keypair.getPublic()));
        return cipher.doFinal(data);
    }

    public byte[] decrypt(byte[] data, boolean withprivatekey, String algorithm) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, (withprivatekey ? keypair.getPrivate() : keypair.getPublic()));
        return cipher.doFinal(data);
    }

    public static byte[] decrypt(byte[] data, Key key) throws Exception {
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    public static byte[] decrypt(byte[] data, Key key, String algorithm) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * Casts the stored public key to RSAPublicKey. Together with getModulus, this yields the pair
     * that rebuild_publickey(BigInteger, BigInteger) accepts.
     */
    public BigInteger getPublicExponent() {
        RSAPublicKey rsapubkey = (RSAPublicKey) keypair.getPublic();
        return rsapubkey.getPublicExponent();
    }

    public BigInteger getModulus() {
        RSAPublicKey rsapubkey = (RSAPublicKey) keypair.getPublic();
        return rsapubkey.getModulus();
    }

    public static PublicKey rebuild_publickey(BigInteger modulus, BigInteger exponent) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);

        // Create the public key
        RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulus, exponent);

        PublicKey publicKey = keyFactory.generatePublic(rsaPublicKeySpec);
        return publicKey;
    }

    /**
     * Only x509 yields a key. pkcs8, pkcs1 and every other value raise
     * UnsupportedOperationException.
     */
    public static PublicKey rebuild_publickey(byte[] encoded, String encodetype) throws Exception {
        if (encodetype.equals(encodetype_x509)) {
            X509EncodedKeySpec eks_pub = new X509EncodedKeySpec(encoded);
            KeyFactory kf = KeyFactory.getInstance(ALGORITHM);
            return kf.generatePublic(eks_pub);
        } else if (encodetype.equals(encodetype_pkcs8)) {
            throw new java.lang.UnsupportedOperationException("Encode type(" + encodetype + ") not supported!");
        } else if (encodetype.equals(encodetype_pkcs1)) {
            throw new java.lang.UnsupportedOperationException("Encode type(" + encodetype + ") not supported!");
        } else {
            throw new java.lang.UnsupportedOperationException("Encode type(" + encodetype + ") not supported!");
        }
    }

    /**
     * A line counts as a boundary only if it both starts and ends with "-----". "-----BEGIN PUBLIC
     * KEY-----" selects x509, and a label containing " RSA " selects pkcs1, which the byte form
     * then rejects. Other lines are concatenated without trimming, and the END line sets the same
     * type again.
     */
    public static PublicKey rebuild_publickey(String base64_encoded) throws Exception {
        String tagstr = "-----";
        String encodetype = encodetype_x509; // bare base64 without PEM lines

        String tempstr = null;
        // ISO-8859-1 maps each character up to U+00FF to one byte and back, so the reader sees the
        // same text line by line.
        BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(base64_encoded.getBytes("iso8859-1")), "iso8859-1"));
        StringBuilder sb = new StringBuilder();
        while ((tempstr = br.readLine()) != null) {
            if (tempstr.startsWith(tagstr) && tempstr.endsWith(tagstr)) {
                if (tempstr.indexOf(" RSA ") != -1) {
                    encodetype = encodetype_pkcs1;
                } else {
                    encodetype = encodetype_x509;
                }
            } else {
                sb.append(tempstr);
            }
        }
        br.close();

        byte[] datab = Base64.base64ToByteArray(sb.toString());
        return rebuild_publickey(datab, encodetype);
    }

    /**
     * Builds a key from only the modulus and private exponent, without the CRT fields that the
     * pkcs1 path supplies.
     */
    public static PrivateKey rebuild_privatekey(BigInteger modulus, BigInteger exponent) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);

        // Create the private key
        RSAPrivateKeySpec rsaPrivateKeySpec = new RSAPrivateKeySpec(modulus, exponent);

        PrivateKey privateKey = keyFactory.generatePrivate(rsaPrivateKeySpec);
        return privateKey;
    }

    /**
     * pkcs8 goes straight to KeyFactory. pkcs1 is read as a DER sequence in RSAPrivateKey order:
     * version, n, e, d, p, q, dP, dQ, qInv.
     */
    public static PrivateKey rebuild_privatekey(byte[] encoded, String encodetype) throws Exception {
        if (encodetype.equals(encodetype_pkcs8)) {
            PKCS8EncodedKeySpec keyspecpri = new PKCS8EncodedKeySpec(encoded);
            KeyFactory kf = KeyFactory.getInstance(ALGORITHM);
            return kf.generatePrivate(keyspecpri);
        } else if (encodetype.equals(encodetype_pkcs1)) {
            DerInputStream derReader = new DerInputStream(encoded);
            DerValue[] seq = derReader.getSequence(0);

            // A well-formed RSAPrivateKey has at least these 9 elements. Shorter sequences are
            // refused before indexing.
            if (seq.length < 9) {
                throw new GeneralSecurityException("Could not parse a PKCS1 private key.");
            }

            // skip version seq[0];
            BigInteger modulus = seq[1].getBigInteger();
            BigInteger publicExp = seq[2].getBigInteger();
            BigInteger privateExp = seq[3].getBigInteger();
            BigInteger prime1 = seq[4].getBigInteger();
            BigInteger prime2 = seq[5].getBigInteger();
            BigInteger exp1 = seq[6].getBigInteger();
            BigInteger exp2 = seq[7].getBigInteger();
            BigInteger crtCoef = seq[8].getBigInteger();

            RSAPrivateCrtKeySpec keySpec
                    = new RSAPrivateCrtKeySpec(modulus, publicExp, privateExp, prime1,
                            prime2, exp1, exp2, crtCoef);

            KeyFactory factory = KeyFactory.getInstance(ALGORITHM);

            return factory.generatePrivate(keySpec);
        } else {
            throw new java.lang.UnsupportedOperationException("Encode type(" + encodetype + ") not supported!");
        }
    }

    /**
     * Works like the public text parser, but the default without a boundary line is pkcs8, a " RSA
     * " label gives pkcs1, which is supported here, and body lines are trimmed before
     * concatenation.
     */
    public static PrivateKey rebuild_privatekey(String base64_encoded) throws Exception {
        String tagstr = "-----";
        String encodetype = encodetype_pkcs8; // bare base64 without PEM lines

        String tempstr = null;
        BufferedReader br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(base64_encoded.getBytes("iso8859-1")), "iso8859-1"));
        StringBuilder sb = new StringBuilder();
        while ((tempstr = br.readLine()) != null) {
            if (tempstr.startsWith(tagstr) && tempstr.endsWith(tagstr)) {
                if (tempstr.indexOf(" RSA ") != -1) {
                    encodetype = encodetype_pkcs1;
                } else {
                    encodetype = encodetype_pkcs8;
                }
            } else {
                sb.append(tempstr.trim());
            }
        }
        br.close();

        byte[] datab = Base64.base64ToByteArray(sb.toString());
        return rebuild_privatekey(datab, encodetype);
    }

    /**
     * Unwraps an X.509 SubjectPublicKeyInfo, such as the bytes from PublicKey.getEncoded(), and
     * returns the inner PKCS#1 RSAPublicKey DER.
     */
    public static byte[] convert_publickey_to_pkcs1(byte[] x509encoded) throws Exception {
        SubjectPublicKeyInfo spkInfo = SubjectPublicKeyInfo.getInstance(x509encoded);
        ASN1Primitive primitive = spkInfo.parsePublicKey();
        return primitive.getEncoded();
    }

    /**
     * Unwraps a PKCS#8 PrivateKeyInfo and returns the inner PKCS#1 RSAPrivateKey DER, which
     * rebuild_privatekey accepts as pkcs1.
     */
    public static byte[] convert_privatekey_to_pkcs1(byte[] pkcs8encoded) throws Exception {
        PrivateKeyInfo pkInfo = PrivateKeyInfo.getInstance(pkcs8encoded);
        ASN1Encodable encodable = pkInfo.parsePrivateKey();
        ASN1Primitive primitive = encodable.toASN1Primitive();
        byte[] privateKeyPKCS1 = primitive.getEncoded();
        return privateKeyPKCS1;
    }

    /**
     * The encodetype and keytype choose the PEM label. pkcs1 gives "RSA PRIVATE KEY" or "RSA
     * PUBLIC KEY", pkcs8 gives "PRIVATE KEY" or "PUBLIC KEY", and x509 accepts only publickey. In
     * the pkcs1 and pkcs8 branches, any keytype other than privatekey is labelled as public.
     */
    public static String to_pem_string(byte[] encoded, String encodetype, String keytype) throws Exception {
        StringBuilder sbht = new StringBuilder();
        if (encodetype.equals(encodetype_pkcs1)) {
            sbht.append("RSA ");
            if (keytype.equals(keytype_privatekey)) {
                sbht.append("PRIVATE KEY");
            } else {
                sbht.append("PUBLIC KEY");
            }
        } else if (encodetype.equals(encodetype_pkcs8)) {
            if (keytype.equals(keytype_privatekey)) {
                sbht.append("PRIVATE KEY");
            } else {
                sbht.append("PUBLIC KEY");
            }
        } else if (encodetype.equals(encodetype_x509)) {
            if (keytype.equals(keytype_publickey)) {
                sbht.append("PUBLIC KEY");
            } else {
                throw new java.lang.UnsupportedOperationException("Key type(" + keytype + ") not supported!");
            }
        } else {
            throw new java.lang.UnsupportedOperationException("Encode type(" + encodetype + ") not supported!");
        }

        // The bytes are written as given. The label only needs to match what the rebuild_* text
        // parsers look for.
        PemObject pemObject = new PemObject(sbht.toString(), encoded);
        StringWriter stringWriter = new StringWriter();
        PemWriter pemWriter = new PemWriter(stringWriter);
        pemWriter.writeObject(pemObject);
        // Closing flushes the PemWriter's buffer into the StringWriter, so the text is complete
        // before toString is called.
        pemWriter.close();
        return stringWriter.toString();
    }
}
