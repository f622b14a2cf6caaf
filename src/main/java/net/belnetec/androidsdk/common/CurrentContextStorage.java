/*
 * Static holder for the current Activity and an application Context that other SDK code reads.
 * setActivity stores the activity and derives the app context from it. getAppContext withholds a
 * stored Activity context once that activity is finishing or destroyed.
 */
package net.belnetec.androidsdk.common;

import android.app.Activity;
import android.content.Context;

public class CurrentContextStorage {

    private static Context mAppContext;
    private static Activity mActivity;

    public static Activity getActivity() {
        return mActivity;
    }

    public static Context getAppContext() {
        if (mAppContext == null) {
            return null;
        }

        // setContext can store an Activity directly; such a context is reported as null once the
        // activity is finishing or destroyed.
        if (mAppContext instanceof Activity) {
            Activity activity = (Activity) mAppContext;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return null;
            }
        }

        return mAppContext;
    }

    public static String getPackageName() {
        Context context = getAppContext();
        // Gives "" when no usable context is available.
        return context == null ? "" : context.getPackageName();
    }

    public static void setActivity(Activity activity) {
        mActivity = activity;

        // Passing null clears the activity but keeps the previously stored context.
        if (activity != null) {
            mAppContext = activity.getApplicationContext();
        }
    }

    public static void setContext(Context context) {
        mAppContext = context;
    }
}
