/*
 * Computes message digests and HMACs through the standard JCA lookups, choosing the algorithm by
 * name. The constants hold the names passed straight to those lookups.
 */
package tools;

import java.security.MessageDigest;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Hash {
    public static final String method_md5 = "md5";
    public static final String method_sha1 = "SHA-1";
    public static final String method_sha256 = "SHA-256";
    public static final String method_sha384 = "SHA-384";
    public static final String method_sha512 = "SHA-512";
    public static final String method_hmacmd5 = "HmacMD5";
    public static final String method_hmacsha1 = "HmacSHA1";
    public static final String method_hmacsha256 = "HmacSHA256";
    public static final String method_hmacsha384 = "HmacSHA384";
    public static final String method_hmacsha512 = "HmacSHA512";

    /**
     * 以指定的演算法計算雜湊值
     * @param method
     * @param data
     * @return
     * @throws Exception
     */
    public static byte[] hash(String method, byte[] data) throws Exception {
        if (method == null)
            throw new IllegalArgumentException("請指定 Hash 方式!");
        if (data == null)
            throw new NullPointerException("輸入資料為NULL!");

        // An unknown name makes getInstance throw NoSuchAlgorithmException. A new MessageDigest
        // for each call keeps calls independent of one another.
        MessageDigest md = MessageDigest.getInstance(method);
        return md.digest(data);
    }

    public static byte[] hmachash(String method, byte[] keydata, byte[] data) throws Exception {
        if (method == null)
            throw new IllegalArgumentException("請指定 Hmac Hash 方式!");
        if (data == null)
            throw new NullPointerException("輸入資料為NULL!");
        SecretKey skey = null;
        // Without key bytes, a fresh random key is generated on each call and is not returned, so
        // the same data gives a different result each time.
        if (keydata == null) //沒有給定金鑰，用演算法產生金鑰
            skey = KeyGenerator.getInstance(method).generateKey();
        else
            skey = new SecretKeySpec(keydata, method);
        // init must come before update and doFinal. doFinal returns the MAC over all data passed
        // to update.
        Mac mac = Mac.getInstance(method);
        mac.init(skey);
        mac.update(data);
        return mac.doFinal();
    }
}
