package kr.ixtevio.lib.zoneplayer.util;

public class StringUtil {

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * Null-safe: two nulls are equal, a null and a string are not.
     */
    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    public static boolean contains(String str, String searchStr) {
        return str != null && searchStr != null && str.contains(searchStr);
    }

    /**
     * Replaces each character of searchChars found in str by the character at the same index of
     * replaceChars; characters past the end of replaceChars are removed. "a% b" with "% " and "%2"
     * gives "a%2b".
     */
    public static String replaceChars(String str, String searchChars, String replaceChars) {
        if (str == null || searchChars == null || searchChars.length() == 0) {
            return str;
        }
        if (replaceChars == null) {
            replaceChars = "";
        }
        StringBuilder builder = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            int index = searchChars.indexOf(ch);
            if (index < 0) {
                builder.append(ch);
            } else if (index < replaceChars.length()) {
                builder.append(replaceChars.charAt(index));
            }
        }
        return builder.toString();
    }
}
