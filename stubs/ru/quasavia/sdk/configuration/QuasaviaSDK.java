// Stand-in for the ru.quasavia payment SDK (not served here): called members only; answers unpaid.
// start() opens no payment screen: it posts a cancelled result (RESULT_CANCELED, no data, so no
// transaction) back to the activity's onActivityResult on the main thread.
package ru.quasavia.sdk.configuration;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class QuasaviaSDK {

    public static final Companion Companion = new Companion();

    private static final QuasaviaSDK INSTANCE = new QuasaviaSDK();

    private QuasaviaSDK() {
    }

    public static final class Companion {

        private Companion() {
        }

        public QuasaviaSDK getInstance() {
            return INSTANCE;
        }
    }

    public enum SDKRunMode {
        SelectPaymentMethod
    }

    public enum TransactionStatus {
        Succeeded
    }

    public enum IntentKeys {
        TransactionStatus,
        TransactionReasonCode
    }

    /**
     * The configuration argument is never read, so every call ends in the same cancellation
     * whatever was set up, with requestCode passed back unchanged.
     */
    public void start(PaymentConfiguration configuration, final Activity activity, final int requestCode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity.isDestroyed()) {
                    return;
                }
                deliverResult(activity, requestCode, Activity.RESULT_CANCELED, null);
            }
        });
    }

    private static void deliverResult(Activity activity, int requestCode, int resultCode, Intent data) {
        try {
            // Android's own result delivery is bypassed: invoke calls the activity's
            // onActivityResult override directly, at once, on the main thread.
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
            throw new IllegalStateException("Payment result handler failed", cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot deliver payment result", e);
        }
    }
}
