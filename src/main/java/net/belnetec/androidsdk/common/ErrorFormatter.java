/*
 * Builds an error string by putting a bracketed prefix before the message: the error code, plus
 * the request ID and sub-code when those are passed. toString returns the string unchanged.
 */
package net.belnetec.androidsdk.common;

public class ErrorFormatter {

    String mMessage;

    @Override
    public String toString() {
        return mMessage;
    }

    public ErrorFormatter(String message) {
        mMessage = message;
    }

    public ErrorFormatter(String message, int errorCode) {
        mMessage = "(" + errorCode + ") " + message;
    }

    public ErrorFormatter(String message, int errorCode, String requestId) {
        mMessage = "(" + requestId + ":" + errorCode + ") " + message;
    }

    /**
     * Example: "failed", 5, 2, "r1" gives "(r1:5/2) failed"; a null requestId prints as null.
     */
    public ErrorFormatter(String message, int errorCode, int subErrorCode, String requestId) {
        mMessage = "(" + requestId + ":" + errorCode + "/" + subErrorCode + ") " + message;
    }

    public ErrorFormatter(String message, int errorCode, String subErrorCode, String requestId)
    {
        // A null subErrorCode drops the slash part entirely.
        mMessage = "(" + requestId + ":" + errorCode + (subErrorCode != null ? ("/" + subErrorCode) : "") + ") " + message;
    }
}
