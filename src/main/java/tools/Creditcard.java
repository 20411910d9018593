/*
 * Identifies a card brand from the length and leading digits of a card number, and checks a
 * number's final digit with the Luhn scheme. Numbers are passed as char arrays, and tell_cardbrand
 * fills the caller's array with zero characters before it returns or throws.
 */
package tools;

import java.util.Arrays;

public class Creditcard {
    public static final String cardbrand_visa = "VISA";
    public static final String cardbrand_mast = "MAST";
    public static final String cardbrand_jcb = "JCB";
    public static final String cardbrand_ucard = "UCARD";
    public static final String cardbrand_amex = "AMEX";
    public static final String cardbrand_upop = "UPOP";

    /**
     *
     *      <br/>依卡號判斷金融卡類別
     * @param cardnumber
     *      <br/>銀行卡卡號
     * @return
     *      <br/>當該函式執行後將清空 cardnumber 中的值
     * @throws IllegalArgumentException
     */
    public static String tell_cardbrand(char[] cardnumber) throws IllegalArgumentException {
        try {
            // Null, empty and non-digit input are rejected before any prefix is read.
            if (cardnumber == null || cardnumber.length == 0)
                throw new IllegalArgumentException("Card number is null!");
            if (!new String(cardnumber).matches("[0-9]+"))
                throw new IllegalArgumentException("Card number must be numberic!");

            // The first six digits as an int. For "4344117339451014" this is 434411, and dividing
            // by 10000 gives the two-digit prefix 43 used below.
            int cardnumber_pre6 = Integer.parseInt(new String(cardnumber, 0, 6));
            // temp holds whichever prefix the current test extracted. Lengths 17 to 19 reach only
            // the final branch, where a prefix of 62 means UPOP.
            int temp = 0;
            // VISA/Master卡是16位的，開頭分別是 4/51-55/222100-272099
            if (cardnumber.length == 16) {
                // The tests run in this order. A leading 4 is VISA before any range is checked,
                // and 51 to 55 is tested before the leading-3 check and the 222100 to 272099
                // range.
                if (cardnumber[0] == '4')
                    return cardbrand_visa;
                else if ((temp = cardnumber_pre6 / 10000) >= 51 && temp <= 55)
                        return cardbrand_mast;
                else if (cardnumber[0] == '3')
                        // 開頭是 3 即辨識為 JCB 卡
                        return cardbrand_jcb;
                else if (cardnumber_pre6 >= 222100 && cardnumber_pre6 <= 272099)
                        return cardbrand_mast;
                else if (cardnumber_pre6 / 10000 == 62)
                        // 銀聯卡開頭為 62
                        return cardbrand_upop;
                else
                    throw new IllegalArgumentException("Unknown card!");
            } // 15位：AMEX卡開頭 34~37，JCB卡開頭 1800/2131
            else if (cardnumber.length == 15) {
                // For 15 digits, a first two digits of 34 to 37 give AMEX. Otherwise the first
                // four digits, pre6 / 100, must be 1800 or 2131 for JCB.
                if ((temp = cardnumber_pre6 / 10000) >= 34 && temp <= 37)
                    return cardbrand_amex;
                else if ((temp = (cardnumber_pre6 / 100)) == 1800 || temp == 2131)
                        return cardbrand_jcb;
                else
                    throw new IllegalArgumentException("Unknown card!");
            } // 11位卡號視為 UCARD
            else if (cardnumber.length == 11) {
                // Any 11-digit number is UCARD, and no prefix is checked.
                return cardbrand_ucard;
            } // 銀聯卡是16~19位
            else if (cardnumber.length >= 16 && cardnumber.length <= 19
                    && cardnumber_pre6 / 10000 == 62)
                return cardbrand_upop;
            else
                throw new IllegalArgumentException("Unknown card!");
        }
        catch (IllegalArgumentException ex) {
            throw ex;
        }
        finally {
            // The zeroing runs on every path, after the result or the exception has been decided.
            if (cardnumber != null)
                Arrays.fill(cardnumber, (char) 0);
        }
    }

    /**
     *
     *      <br/>驗證金融卡卡號是否符合卡號產生規則
     * @param cardnumber
     *      <br/>金融卡卡號
     * @return
     */
    public static boolean is_cardnumber_valid(char[] cardnumber) {
        // Luhn check: starting at the second-to-last digit and moving left, digits are weighted 2,
        // 1, 2 and so on. A product of 10 or more adds its two digits, so 7 × 2 = 14 adds 1 + 4 =
        // 5.
        short total = 0;
        for (int i = cardnumber.length - 2, weight = 2, num = 0; i >= 0; i--) {
            num = (cardnumber[i] - 0x30) * weight;
            total += num / 10 + num % 10;
            weight = (weight == 2) ? 1 : 2;
        }

        // The last digit must be the amount that brings total up to a multiple of ten. For "18",
        // total is 1 × 2 = 2, and (10 - 2) % 10 = 8, so it is valid.
        if ((cardnumber[cardnumber.length - 1] - 0x30) == ((10 - total % 10) % 10))
            return true;
        else
            return false;
    }
}
