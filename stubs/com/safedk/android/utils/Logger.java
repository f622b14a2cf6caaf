// Stand-in for the SafeDK logger (not served here): called members only; logs nothing.
package com.safedk.android.utils;

public final class Logger {

    private Logger() {
    }

    public static void d(String message) {
    }
}
