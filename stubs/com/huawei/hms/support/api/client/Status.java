// Stand-in for Huawei HMS Status (not served here): called members only.
// A resolution starts no real screen: startResolutionForResult posts the prepared result
// (result code and data intent) back to the activity's onActivityResult on the main thread.
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Status {

    private final int statusCode;
    private final String statusMessage;
    private final int resolutionResultCode;
    private final Intent resolutionResultData;

    /** A status without a resolution. */
    public Status(int statusCode, String statusMessage) {
        this(statusCode, statusMessage, Activity.RESULT_CANCELED, null);
    }

    /**
     * A status whose resolution answers with resultCode and resultData. A null resultData means
     * the status has no resolution.
     */
    public Status(int statusCode, String statusMessage, int resultCode, Intent resultData) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.resolutionResultCode = resultCode;
        this.resolutionResultData = resultData;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean hasResolution() {
        return resolutionResultData != null;
    }

    /**
     * Returns before any result arrives: the replay runs on a later main-looper turn, even when
     * this is called on the main thread, and each call delivers its own copy of the stored intent.
     */
    public void startResolutionForResult(final Activity activity, final int requestCode)
            throws IntentSender.SendIntentException {
        if (resolutionResultData == null) {
            throw new IntentSender.SendIntentException("Status has no resolution");
        }
        final int resultCode = resolutionResultCode;
        final Intent data = new Intent(resolutionResultData);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // If the activity is destroyed before the post runs, the result is dropped and
                // onActivityResult is never called.
                if (activity.isDestroyed()) {
                    return;
                }
                deliverResult(activity, requestCode, resultCode, data);
            }
        });
    }

    private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(activity, requestCode, resultCode, data);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException("Resolution result handler failed", cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot deliver resolution result", e);
        }
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage + "}";
    }
}
