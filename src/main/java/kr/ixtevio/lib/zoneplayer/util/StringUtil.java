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
     * Replaces each occurrence of searchStr in str by replaceStr; a null replaceStr removes it.
     * "a% b" with "% " and "%25" gives "a%25b".
     */
    public static String replaceChars(String str, String searchStr, String replaceStr) {
        if (str == null || searchStr == null || searchStr.length() == 0) {
            return str;
        }
        return str.replace(searchStr, replaceStr == null ? "" : replaceStr);
    }
}
