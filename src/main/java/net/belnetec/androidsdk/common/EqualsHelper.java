package net.belnetec.androidsdk.common;

/**
 * Null-safe comparisons: two nulls are equal, a null and a value are not.
 */
public final class EqualsHelper {
    private EqualsHelper() {
    }

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
