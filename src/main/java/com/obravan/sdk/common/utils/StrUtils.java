package com.obravan.sdk.common.utils;

public class StrUtils {

    /**
     * The number, or 0 when the text is not an int.
     */
    public static int getInt(String str) {
        try {
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}
