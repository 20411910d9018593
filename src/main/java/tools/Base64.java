package tools;

/**
 * Base64 解碼, 交由 java.util.Base64 處理; 換行等空白字元會先略過
 */
public class Base64 {

    public static byte[] base64ToByteArray(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
