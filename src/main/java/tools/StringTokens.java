package tools;

import java.util.StringTokenizer;

/**
 * 以單一字元切分字串, 例如 "DES/CBC/NoPadding" 以 '/' 切成三段
 */
public class StringTokens {
    private StringTokenizer st;

    public StringTokens(String data, char delimiter) {
        st = new StringTokenizer(data, String.valueOf(delimiter));
    }

    public boolean hasMoreTokens() {
        return st.hasMoreTokens();
    }

    public String nextToken() {
        return st.nextToken();
    }
}
