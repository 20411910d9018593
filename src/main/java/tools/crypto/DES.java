/*
 * Wraps the JCE DES cipher around a key, an optional IV, a transformation string and a pad byte,
 * all held as fields set through the constructors or setters. encrypt and decrypt build a fresh
 * SecretKey and Cipher from those fields on every call, so changing a field affects the next call
 * only. The setters reject null and any key or IV that is not exactly 8 bytes. For a NoPadding
 * transformation, encrypt first extends the input to a multiple of 8 bytes with paddingvalue, and
 * decrypt does not remove that fill. main is a command-line front end that parses flags,
 * configures an instance and prints the result.
 */
package tools.crypto;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import tools.StringTokens;
import tools.Tools;

public class DES {

    public static final String ALGORITHM = "DES";//Data Encryption Standard, 加密算法的名字 
    //加密算法的工作模式
    private String encryptmethod = "DES/CBC/PKCS5Padding";
    /**
     * Stays null until a setter runs. While null, encrypt and decrypt use 8 zero bytes as the IV
     * unless the transformation is bare DES or ECB.
     */
    private byte[] ivparameter;
    //密鑰  
    private byte[] deskey;
    /**
     * The fill byte is used only when the padding token is NoPadding. As a byte field it starts at
     * 0 until setPaddingvalue is called.
     */
    private byte paddingvalue;
    /**
     * encrypt compares the padding names case-insensitively with the third '/'-separated token of
     * encryptmethod. main uses encryptmode_cbc as its default mode.
     */
    public static final String encryptpadding_nopadding = "NoPadding";
    public static final String encryptpadding_pkcs5padding = "PKCS5Padding";
    public static final String encryptmode_cbc = "CBC";
    public static final String encryptmode_ofb = "OFB";
    public static final String encryptmode_cfb = "CFB";
    public static final String encryptmode_ecb = "ECB";


    /**
     * deskey stays null here, so setDeskey must be called before encrypt or decrypt can build a
     * DESKeySpec.
     */
    public DES() {
    }

    /**
     * The IV is optional and is skipped when null, but the key is required. The strings are
     * converted to UTF-8 before the 8-byte check, so "abcdefgh" passes, while eight characters
     * that include a non-ASCII letter exceed 8 bytes and are rejected.
     */
    public DES(String encryptmethod, String ivparameter, String deskey) throws Exception {
        setEncryptmethod(encryptmethod);
        if (ivparameter != null) {
            setIvparameter(ivparameter);
        }
        setDeskey(deskey);
    }

    /**
     * The arrays are stored by reference, so later changes the caller makes to them show up in
     * this instance.
     */
    public DES(String encryptmethod, byte[] ivparameter, byte[] deskey) throws Exception {
        setEncryptmethod(encryptmethod);
        if (ivparameter != null) {
            setIvparameter(ivparameter);
        }
        setDeskey(deskey);
    }

    /**
     * Any non-null string is accepted. An invalid transformation only fails later, when
     * Cipher.getInstance runs inside encrypt or decrypt.
     */
    public void setEncryptmethod(String encryptmethod) throws Exception {
        if (encryptmethod == null) {
            throw new NullPointerException("Can not specify a null value encrypt method.");
        }
        this.encryptmethod = encryptmethod;
    }

    /**
     * The length is measured after UTF-8 encoding, so the rule is 8 bytes, not 8 characters.
     */
    public void setIvparameter(String ivparameter) throws Exception {
        if (ivparameter == null) {
            throw new NullPointerException("Can not specify a null value ivparameter.");
        }
        this.ivparameter = ivparameter.getBytes("utf-8");
        if (this.ivparameter.length != 8) {
            throw new IllegalArgumentException("The ivparameter must be 8 bytes.");
        }
    }

    /**
     * The array is kept by reference, not copied.
     */
    public void setIvparameter(byte[] ivparameter) throws Exception {
        if (ivparameter == null) {
            throw new NullPointerException("Can not specify a null value ivparameter.");
        }
        if (ivparameter.length != 8) {
            throw new IllegalArgumentException("The ivparameter must be 8 bytes.");
        }
        this.ivparameter = ivparameter;
    }

    /**
     * The same UTF-8 byte-length rule as the String IV setter applies here.
     */
    public void setDeskey(String deskey) throws Exception {
        if (deskey == null) {
            throw new NullPointerException("Can not specify a null value deskey.");
        }
        this.deskey = deskey.getBytes("utf-8");
        if (this.deskey.length != 8) {
            throw new IllegalArgumentException("The deskey must be 8 bytes.");
        }
    }

    public void setDeskey(byte[] deskey) throws Exception {
        if (deskey == null) {
            throw new NullPointerException("Can not specify a null value deskey.");
        }
        if (deskey.length != 8) {
            throw new IllegalArgumentException("The deskey must be 8 bytes.");
        }
        this.deskey = deskey;
    }

    /**
     * This value matters only for NoPadding transformations. main derives it from a 1–2 digit hex
     * string.
     */
    public void setPaddingvalue(byte paddingvalue) {
        this.paddingvalue = paddingvalue;
    }

    public String getEncryptmethod() {
        return encryptmethod;
    }

    /**
     * This returns the internal array itself, so writes through it change the IV used by later
     * calls.
     */
    public byte[] getIvparameter() {
        return ivparameter;
    }

    public byte[] getDeskey() {
        return deskey;
    }

    public byte getPaddingvalue() {
        return paddingvalue;
    }

    /**
     * Builds the key from deskey and selects IV or no-IV initialisation. It finds the padding
     * token, zero-extends the data to a block multiple only for NoPadding, and returns the
     * ciphertext from a single doFinal.
     */
    public byte[] encrypt(byte[] data) throws Exception {
        if (data == null) {
            throw new NullPointerException("The data to be encrypted can not be null.");
        }
        // 从原始密匙数据创建DESKeySpec对象
        DESKeySpec keyspec = new DESKeySpec(deskey);
        // 创建一个密匙工厂，然后用它把DESKeySpec转换成一个SecretKey对象
        SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DES");
        SecretKey key = keyfactory.generateSecret(keyspec);
        Cipher cipher = Cipher.getInstance(encryptmethod);
        // After upper-casing, only "DES" or "DES/ECB..." match. For example,
        // "des/ecb/pkcs5padding" takes the no-IV branch when ivparameter is null, while
        // "DES/CBC/PKCS5Padding" always takes the IV branch.
        if (ivparameter != null || !encryptmethod.toUpperCase().matches("DES(/ECB.*)?")) {
            //設定Vector，未指定時以8個0為Vector
            IvParameterSpec iv = new IvParameterSpec(ivparameter != null ? ivparameter : new byte[8]);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);//初始化crypt，并设置其为加密工作模式 
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, key); //ECB方式不需要设置Vector
        }
        // algorithm/mode/padding: the third token is the padding
        String sp_encryptpadding = null;
        // With "DES/CBC/NoPadding" the first two tokens are discarded and the third, "NoPadding",
        // is kept. With a two-part string such as "DES/CBC", sp_encryptpadding stays null and the
        // data goes through unchanged.
        StringTokens st = new StringTokens(encryptmethod, '/');
        if (st.hasMoreTokens()) {
            st.nextToken();
        }
        if (st.hasMoreTokens()) {
            st.nextToken();
        }
        if (st.hasMoreTokens()) {
            sp_encryptpadding = st.nextToken();
        }
        byte[] datatoencrypt = null;
        if (sp_encryptpadding != null) {
            if (sp_encryptpadding.equalsIgnoreCase(encryptpadding_nopadding)) {
                // This is the count of fill bytes needed to reach a multiple of 8. For 13 bytes,
                // 13 % 8 = 5, 8 - 5 = 3, and 3 % 8 = 3, giving a 16-byte buffer. For 16 bytes or
                // empty input, the outer % 8 turns 8 into 0, so nothing is added.
                int remain = (8 - (data.length % 8)) % 8;
                if (remain == 0) {
                    datatoencrypt = data;
                } else {
                    datatoencrypt = new byte[data.length + remain];
                    System.arraycopy(data, 0, datatoencrypt, 0, data.length);
                    // Only the tail past the original data is filled, so the copied bytes are
                    // untouched.
                    Arrays.fill(datatoencrypt, data.length, datatoencrypt.length, paddingvalue);
                }
            } else {
                datatoencrypt = data;
            }
        } else {
            datatoencrypt = data;
        }
        // Any padding other than NoPadding, such as PKCS5Padding, is applied by the Cipher itself.
        return cipher.doFinal(datatoencrypt);
    }

    /**
     * Must use the same key, transformation and IV (or zero default) as the matching encrypt call.
     * With NoPadding, the returned bytes still include any paddingvalue fill that encrypt added.
     */
    public byte[] decrypt(byte[] data) throws Exception {
        if (data == null) {
            throw new NullPointerException("The data to be decrypted can not be null.");
        }
        // 从原始密匙数据创建DESKeySpec对象
        DESKeySpec keyspec = new DESKeySpec(deskey);
        // 创建一个密匙工厂，然后用它把DESKeySpec转换成一个SecretKey对象
        SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DES");
        SecretKey key = keyfactory.generateSecret(keyspec);
        Cipher cipher = Cipher.getInstance(encryptmethod);
        // This is the same ECB/IV selection as in encrypt, so both sides pick the same
        // initialisation for a given configuration.
        if (ivparameter != null || !encryptmethod.toUpperCase().matches("DES(/ECB.*)?")) {
            //設定Vector，未指定時以8個0為Vector
            IvParameterSpec iv = new IvParameterSpec(ivparameter != null ? ivparameter : new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);//初始化crypt，并设置其为解密工作模式 
        } else {
            cipher.init(Cipher.DECRYPT_MODE, key); //ECB方式不需要设置Vector
        }
        return cipher.doFinal(data);
    }

    public static void main(String args[]) {
        String cryptmode = null;
        String crypttype = encryptmode_cbc;
        String padding = null;
        String paddingvalue = null;
        String data = null;
        String key = null;
        String iv = null;
        String paramstip = "參數用法： DES -e/-d [-t encrypt_type] [-p padding paddingvalue] [-iv iv] -data data -key key" + "\n"
                + "-e 指定為加密模式" + "\n"
                + "-d 指定為解密模式" + "\n"
                + "-t 指定為加解密方式，DES支援的加解密方式有CBC, OFB, CFB, ECB。預設為CBC。" + "\n"
                + "-p 指定不足碼用何種方式補位，可指定 NoPadding或PKCS5Padding，若指定NoPadding則必須指定補位值，為16進位碼，例如0B" + "\n"
                + "-data 指定要加解密的資料，加密時指定為明文，解密時指定為byte轉字串值" + "\n"
                + "-key 指定加解密的金鑰，依DES規範為8個byte字元" + "\n"
                + "-iv 向量值，僅在 -t CBC 時才有用處，依DES規範為8個byte字元";
        // Flags are matched case-insensitively. Value-taking flags consume the following argument
        // through ++i, and unrecognised arguments are ignored.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-e")) {
                cryptmode = "encrypt";
            } else if (args[i].equalsIgnoreCase("-d")) {
                cryptmode = "decrypt";
            } else if (args[i].equalsIgnoreCase("-t")) {
                crypttype = args[++i];
            } else if (args[i].equalsIgnoreCase("-p")) {
                padding = args[++i];
                // For NoPadding, -p consumes two values, the padding name and then the hex pad
                // byte.
                if (padding.equalsIgnoreCase("nopadding")) {
                    //如果是nopadding模式則下一個參數為padding value
                    paddingvalue = args[++i];
                }
            } else if (args[i].equalsIgnoreCase("-data")) {
                data = args[++i];
            } else if (args[i].equalsIgnoreCase("-key")) {
                key = args[++i];
            } else if (args[i].equalsIgnoreCase("-iv")) {
                iv = args[++i];
            } else if (args[i].equalsIgnoreCase("-h")
                    || args[i].equalsIgnoreCase("-?")
                    || args[i].equalsIgnoreCase("?")
                    || args[i].equalsIgnoreCase("/h")) {
                System.out.println(paramstip);
                return;
            }

        }
        if (cryptmode == null) {
            System.out.println("Please specify crypt mode. -e for encrypt or -d for decrypt.");
            return;
        }
        if (data == null) {
            System.out.println("Please specify data to encrypt or decrypt. (Plain text for encrypt and hex value for decrypt)");
            return;
        }
        if (key == null) {
            System.out.println("Please specify key to encrypt or decrypt. (8 chars)");
            return;
        }
        // The key length is counted in characters here. setDeskey later re-checks it as UTF-8
        // bytes inside the try block.
        if (key.length() != 8) {
            System.out.println("The key must be 8 chars)");
            return;
        }
        if (iv != null) {
            if (iv.length() != 8) {
                System.out.println("The iv must be 8 chars)");
                return;
            }
        }
        if (padding != null) {
            // Accepts one or two hex digits, such as "0B" or "A". Longer or non-hex values are
            // refused before any cipher work.
            if (padding.equalsIgnoreCase("nopadding") && (paddingvalue.length() > 2 || !paddingvalue.matches("[0-9a-fA-F]+"))) {
                System.out.println("The paddingvalue must be hex value for 1 byte when using nopadding. (like 0A))");
                return;
            }
        }

        try {
            DES des = new DES();
            des.setDeskey(key.getBytes("utf-8"));
            // Produces "DES/<mode>/<padding>". For example, "-t ECB -p NoPadding 00" gives
            // "DES/ECB/NoPadding", and any -p value other than NoPadding gives PKCS5Padding.
            des.setEncryptmethod("DES" + "/" + (crypttype == null ? encryptmode_cbc : crypttype) + "/"
                    + (padding == null || !padding.equalsIgnoreCase("nopadding") ? encryptpadding_pkcs5padding : encryptpadding_nopadding));
            if (iv != null) {
                des.setIvparameter(iv);
            }
            if (padding != null) {
                if (padding.equalsIgnoreCase("nopadding")) {
                    // Integer.parseInt("0B", 16) is 11. A value of "FF" parses to 255 and narrows
                    // to byte -1.
                    des.setPaddingvalue((byte) Integer.parseInt(paddingvalue, 16));
                }
            }
            // Encryption takes the data as UTF-8 text and prints hex. Decryption converts the
            // argument with Tools.StringToByte and prints the result decoded as UTF-8.
            if (cryptmode.equals("encrypt")) {
                byte[] encrypted = des.encrypt(data.getBytes("utf-8"));
                System.out.println("[" + data + "]==>[" + Tools.ByteToHexString(encrypted) + "]");
            } else {
                byte[] decrypted = des.decrypt(Tools.StringToByte(data));
                System.out.println("[" + data + "]==>[" + new String(decrypted, "utf-8") + "]");
            }

        } catch (Exception ex) {
            // Every failure from key, IV or cipher setup, or from doFinal, ends here as a stack
            // trace on stderr.
            ex.printStackTrace(System.err);
        }
    }
}
