package com.amazon.whisperlink.util;

/** Null-safe string checks. */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** True when both are null or both hold the same characters. */
    public static boolean sameString(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
