/*
 * Static helpers: a blank-string test, a network check, file copy and folder creation, and merging
 * of JSON objects with or without a record of what changed. It also detects Google Mobile
 * Services, Huawei Mobile Services and the Play Games PC feature through the PackageManager.
 */
package net.belnetec.androidsdk.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkUtils {
    /**
     * Package and feature names probed by the availability checks below.
     */
    private static final String GmsPackage = "com.google.android.gms";
    private static final String HmsPackage = "com.huawei.hwid";
    private static final String HpeFeature = "com.google.android.play.feature.HPE_EXPERIENCE";

    private SdkUtils() {
    }

    /**
     * True for null, empty and white-space-only strings.
     */
    public static boolean stringIsBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service, the check reports no network instead of failing.
        if (manager == null)
            return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when no network is active, which also reads as unavailable.
        return info != null && info.isConnected();
    }

    public static void copyFile(File source, File target) throws IOException {
        // An existing target is overwritten, but the target's folder must already exist, or the
        // copy throws.
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Creates the folders above the file when they are missing.
     */
    public static void ensureDirForFileExists(File file) {
        File dir = file.getParentFile();
        // A file with no parent path, such as a bare name, needs no folder and is skipped.
        if (dir != null && !dir.exists())
            dir.mkdirs();
    }

    /**
     * Puts every entry of source into target.
     */
    public static void copyJson(JSONObject source, JSONObject target) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys already in target are overwritten, and keys found only in target stay.
            target.put(key, source.get(key));
        }
    }

    /**
     * Puts every entry of source into target and returns those that target lacked or held with
     * another value.
     */
    public static JSONObject copyJsonWithDiff(JSONObject source, JSONObject target) throws JSONException {
        JSONObject diff = new JSONObject();
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.get(key);
            // A missing key gives null from opt, so it counts as a change. Values compare by
            // equals, so 1 as Integer and 1 as Long differ. For example, source {a:1,b:2} and
            // target {a:1} add b to target and return {b:2}.
            if (!EqualsHelper.equals(value, target.opt(key))) {
                target.put(key, value);
                diff.put(key, value);
            }
        }
        return diff;
    }

    public static boolean getGmsAvailable(Context context) {
        return isPackageInstalled(context, GmsPackage);
    }

    public static boolean getHmsAvailable(Context context) {
        return isPackageInstalled(context, HmsPackage);
    }

    /**
     * True on Google Play Games for PC, which declares the HPE system feature.
     */
    public static boolean getHpe(Context context) {
        return context.getPackageManager().hasSystemFeature(HpeFeature);
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra details; only whether the lookup throws matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
