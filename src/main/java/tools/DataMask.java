/*
 * Replaces chosen characters of a string with '*' according to settings held in the instance.
 * Callers set a mask type and whichever lengths, start position, segment count or first-run flag
 * that type reads, then call mask. Settings persist between calls, so one object can be reused
 * after changing fields. main exercises each type on a sixteen-digit sample.
 */
package tools;

public class DataMask {
    public static final byte MaskType_Left = 0;
    public static final byte MaskType_Right = 1;
    public static final byte MaskType_LeftAndRight = 2;
    public static final byte MaskType_Center = 3;
    public static final byte MaskType_Dash = 4;

    /**
     * Defaults to 0, MaskType_Left, so a new instance masks from the left once left_length is set.
     */
    private byte masktype;
    private int left_length;
    private int right_length;
    private int center_length;
    /**
     * -1 makes MaskType_Center centre the masked run. Any other value is the index of its first
     * masked character.
     */
    private int startpos = -1;
    /**
     * Number of parts MaskType_Dash divides the data length by to get each run's length.
     */
    private int segments;
    /**
     * Whether MaskType_Dash masks its first run.
     */
    private boolean firstmask;

    public int getLeft_length() {
        return left_length;
    }

    public int getRight_length() {
        return right_length;
    }

    public int getCenter_length() {
        return center_length;
    }

    public byte getMasktype() {
        return masktype;
    }

    public int getSegments() {
        return segments;
    }

    public int getStartpos() {
        return startpos;
    }

    public void setLeft_length(int left_length) {
        this.left_length = left_length;
    }

    public void setRight_length(int right_length) {
        this.right_length = right_length;
    }

    public void setCenter_length(int center_length) {
        this.center_length = center_length;
    }

    public void setMasktype(byte masktype) {
        this.masktype = masktype;
    }

    public void setSegments(int segments) {
        this.segments = segments;
    }

    public void setStartpos(int startpos) {
        this.startpos = startpos;
    }

    /**
     * 
     *      <p>遮罩資料
     * @param data
     * @return
     * @throws Exception 
     */
    public String mask(String data) throws Exception {
        if (data == null)
            return null;
        // Null gives null and empty gives empty before the type is checked, so such input never
        // raises the invalid-type exception.
        int datalen = data.length();
        if (datalen == 0)
            return "";
        
        StringBuilder tomask = new StringBuilder(data);
        if (masktype == MaskType_Left) {
            if (left_length == 0)
                return tomask.toString();
            // The loop stops at the data length, so a left_length longer than the data masks
            // everything. Left 6 on "4344117339451014" gives "******7339451014".
            for (int i = 0; i < left_length && i < datalen; i++)
                tomask.setCharAt(i, '*');
            return tomask.toString();
        }
        else if (masktype == MaskType_Right) {
            if (right_length == 0)
                return tomask.toString();
            // Counts back from the end. Right 4 on the sample gives "434411733945****".
            for (int i = 0; i < right_length && i < datalen; i++)
                tomask.setCharAt(datalen - i - 1, '*');
            return tomask.toString();
        }
        else if (masktype == MaskType_LeftAndRight) {
            if (left_length == 0 && right_length == 0)    // 左右均為 0，所以整個資料都不遮罩
                return tomask.toString();
            // When the two runs fit, both loops stay in range. Left 6 and right 4 on sixteen
            // characters give "******733945****".
            if (left_length + right_length > tomask.length()) { // 寫錯了，就全部遮起來吧
                for (int i = 0; i < datalen; i++) 
                    tomask.setCharAt(i, '*');
                return tomask.toString();
            }
            for (int i = 0; i < left_length; i++)
                tomask.setCharAt(i, '*');
            for (int i = 0; i < right_length; i++)
                tomask.setCharAt(datalen - i - 1, '*');
            return tomask.toString();
        }
        else if (masktype == MaskType_Center) {
            if (center_length == 0)    // 遮罩長度為 0，所以整個資料都不遮罩
                return tomask.toString();
            // An over-long run takes its result from Tools.Norm, called with an empty string, the
            // data length and '*'.
            if (center_length > tomask.length())
                return Tools.Norm("", datalen, '*');
            int startpos = this.startpos;
            // Integer division puts any odd leftover on the right. With 16 characters and a run of
            // 6, the start is (16 - 6) / 2 = 5, so indices 5 to 10 are masked. An explicit
            // startpos plus center_length must not exceed the length, or setCharAt throws
            // StringIndexOutOfBoundsException.
            if (startpos == -1)    //  表示從中間開始遮罩
                startpos = (datalen - center_length) / 2;
            for (int i = 0; i < center_length; i++) 
                tomask.setCharAt(i + startpos, '*');
            return tomask.toString();
        }
        else if (masktype == MaskType_Dash) {
            if (segments == 0)
                return tomask.toString();
            // The run length rounds down, so leftover characters form a short final run. With 16
            // characters and 3 segments the runs are 5 long, and with firstmask true indices 0–4
            // and 10–14 are masked while 5–9 and 15 stay visible. With more segments than
            // characters the length is 0, the flag flips before every character, and masking
            // alternates starting opposite to firstmask.
            int masklength = datalen / segments;
            boolean needmask = firstmask;   // 是否需要遮罩
            for (int i = 0, j = 0; i < datalen; i++, j++) {
                if (j >= masklength) {    // 每段結束後切換是否遮罩
                    needmask = !needmask;
                    j = 0;
                }
                if (needmask)
                    tomask.setCharAt(i
                                     , '*');
            }
            return tomask.toString();
        }
        else 
            throw new IllegalArgumentException("指定了錯誤的遮罩方式! (" + masktype + ")");
    }

    public boolean isFirstmask() {
        return firstmask;
    }

    public void setFirstmask(boolean firstmask) {
        this.firstmask = firstmask;
    }

    /**
     * 
     *      <p>測試程式
     * @param args 
     */
    public static void main(String[] args) {
        // The same instance is reused, so the start position 3 set for the second centre test
        // stays in force afterwards. The dash tests ignore it.
        String tomask = "4344117339451014";
        try {
            DataMask dm = new DataMask();

            dm.setMasktype(DataMask.MaskType_Left);
            dm.setLeft_length(6);
            System.out.println("MaskType_Left==>" + dm.mask(tomask));

            dm.setMasktype(DataMask.MaskType_Right);
            dm.setRight_length(4);
            System.out.println("MaskType_Right==>" + dm.mask(tomask));

            dm.setMasktype(DataMask.MaskType_LeftAndRight);
            dm.setLeft_length(6);
            dm.setRight_length(4);
            System.out.println("MaskType_LeftAndRight==>" + dm.mask(tomask));

            dm.setMasktype(DataMask.MaskType_Center);
            dm.setCenter_length(6);
            System.out.println("MaskType_Center1==>" + dm.mask(tomask));

            dm.setMasktype(DataMask.MaskType_Center);
            dm.setCenter_length(6);
            dm.setStartpos(3);
            System.out.println("MaskType_Center2==>" + dm.mask(tomask));

            dm.setMasktype(DataMask.MaskType_Dash);
            dm.setFirstmask(true);
            dm.setSegments(3);
            System.out.println("MaskType_Dash1==>" + dm.mask(tomask));

            dm.setMasktype(DataMask.MaskType_Dash);
            dm.setFirstmask(false);
            dm.setSegments(3);
            System.out.println("MaskType_Dash2==>" + dm.mask(tomask));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
