/*
 * Static facade over the SdkCore singleton, ClientConfig and DeviceSpecCollector for the host app.
 * The expected order is init() from the activity, then authenticate(), then onResume() and
 * onPause() around each foreground period, and onDestroy() at the end. onDestroy() disposes the
 * core until init() runs again. Manager getters create managers lazily, except the event tracker,
 * which exists only between authenticate() and dispose().
 */
package net.belnetec.androidsdk;

import android.app.Activity;
import android.content.Context;

import java.util.UUID;

import net.belnetec.androidsdk.accounts.AccountManager;
import net.belnetec.androidsdk.achievements.AchievementManager;
import net.belnetec.androidsdk.chats.ChatsManager;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.DeviceSpecCollector;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.Profiler;
import net.belnetec.androidsdk.device.DeviceInfo;
import net.belnetec.androidsdk.inapp.InAppManager;
import net.belnetec.androidsdk.rcontent.ContentManager;
import net.belnetec.androidsdk.reachability.ReachabilityManager;
import net.belnetec.androidsdk.stats.EventTracker;
import net.belnetec.androidsdk.users.UsersManager;
import net.belnetec.androidsdk.version.VersionInfo;

public class SdkMain {

    public static boolean inited() {
        return SdkCore.instance().inited();
    }

    public static boolean disposed() {
        return SdkCore.instance().disposed();
    }

    public static boolean authenticated() {
        return SdkCore.instance().authenticated();
    }

    public static boolean accountJustCreated() {
        return SdkCore.instance().accountJustCreated();
    }

    public static void init(Activity activity) {
        SdkCore.instance().init(activity);
    }

    public static String getDeviceSpecJson() {
        return DeviceSpecCollector.getJson();
    }

    public static String getDeviceSpecHash() {
        return DeviceSpecCollector.getHash();
    }

    /**
     * Passes null as the URL; how that is handled is left to ClientConfig.setMainUrl().
     */
    public static void authenticate(String apiKey) {
        authenticate(apiKey, null);
    }

    public static void authenticate(String apiKey, String mainUrl) {
        SdkCore.instance().authenticate(apiKey, mainUrl);
    }

    /**
     * The profiler is set only after authentication, so samples begun during authenticate() find
     * no profiler and are skipped.
     */
    static public void authenticate(String apiKey, String mainUrl, Profiler profiler) {
        SdkCore.instance().authenticate(apiKey, mainUrl);
        SdkCore.instance().setProfiler(profiler);
    }

    public static void setConnectionTimeout(int timeoutMs) {
        ClientConfig.setConnectionTimeout(timeoutMs);
    }

    public static int getConnectionTimeout() {
        return ClientConfig.getConnectionTimeout();
    }

    public static void setSocketTimeout(int timeoutMs) {
        ClientConfig.setSocketTimeout(timeoutMs);
    }

    public static int getSocketTimeout() {
        return ClientConfig.getSocketTimeout();
    }

    public static UUID getDeviceId() {
        return SdkCore.instance().getDeviceId();
    }

    /**
     * True once device credentials hold an id; it reads the same value as getDeviceId().
     */
    public static boolean hasDeviceId() {
        return SdkCore.instance().getDeviceId() != null;
    }

    public static String getApiToken() {
        return ClientConfig.getApiKey();
    }

    /**
     * Makes this activity current again and resumes the tracker session. Before authenticate() the
     * tracker is null, and the resulting exception is only logged, like any other failure here.
     */
    public static void onResume(Activity activity) {
        try {
            if (disposed()) {
                Log.e("[SdkMain] SdkCore is disposed (onResume)");
                return;
            }
            CurrentContextStorage.setActivity(activity);
            SdkCore.instance().getEventTracker().sessionResume();
        } catch (Exception e) {
            Log.e("[SdkMain] Exception: " + e.toString());
        }
    }

    /**
     * The session is paused and synced while the activity is still stored, and only then cleared.
     */
    public static void onPause(Activity activity) {
        try {
            if (disposed()) {
                Log.e("[SdkMain] SdkCore is disposed (onPause)");
                return;
            }
            SdkCore.instance().getEventTracker().sessionPause();
            SdkCore.instance().getEventTracker().sync();
            CurrentContextStorage.setActivity(null);
        } catch (Exception e) {
            Log.e("[SdkMain] Exception: " + e.toString());
        }
    }

    /**
     * Runs without a disposed() check. The destroyed activity is made current while the core
     * disposes its managers, then cleared.
     */
    public static void onDestroy(Activity activity) {
        try {
            CurrentContextStorage.setActivity(activity);
            SdkCore.instance().dispose();
            CurrentContextStorage.setActivity(null);
        } catch (Exception e) {
            Log.e("[SdkMain] Exception on destroy: ", e);
        }
    }

    public static Activity getActivity() {
        return CurrentContextStorage.getActivity();
    }

    /**
     * Returns null before authenticate() and after onDestroy().
     */
    public static EventTracker getEventTracker() {
        return SdkCore.instance().getEventTracker();
    }

    public static InAppManager getInAppManager() {
        return SdkCore.instance().getInAppManager();
    }

    public static AccountManager getAccountManager() {
        return SdkCore.instance().getAccountManager();
    }

    public static UsersManager getUsersManager() {
        return SdkCore.instance().getUsersManager();
    }

    public static ReachabilityManager getReachabilityManager() {
        return SdkCore.instance().getReachabilityManager();
    }

    public static ChatsManager getChatsManager() {
        return SdkCore.instance().getChatsManager();
    }

    public static AchievementManager getAchievementManager() {
        return SdkCore.instance().getAchievementManager();
    }

    public static ContentManager getContentManager() {
        return SdkCore.instance().getContentManager();
    }

    static public DeviceInfo getDeviceInfo() {
        return ClientConfig.getDeviceInfo();
    }

    static public VersionInfo getVersionInfo() {
        return ClientConfig.getSdkVersion();
    }

    /**
     * Both profiler calls do nothing when no profiler was passed to authenticate().
     */
    static public void profilerBeginSample(String label) {
        Profiler profiler = SdkCore.instance().getProfiler();
        if (profiler != null)
            profiler.beginSample(label);
    }

    static public void profilerEndSample() {
        Profiler profiler = SdkCore.instance().getProfiler();
        if (profiler != null)
            profiler.endSample();
    }

    static public String getPlatform() {
        return DeviceSpecCollector.getPlatform();
    }

    static public String getPlatform(Context ctx) {
        return DeviceSpecCollector.getPlatform(ctx);
    }
}
