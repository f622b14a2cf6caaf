/*
 * Holds the SDK's process-wide settings in static fields and builds request data from them. Every
 * endpoint URL is the main URL, then "/api/", then the fixed version from getApiVersion, then a
 * path, so one setMainUrl call moves all endpoints at once. The store country and device spec hash
 * persist in one private SharedPreferences file that getSharedPrefs opens lazily, and the store
 * country is also cached in memory under the class lock. File and cache paths nest under one SDK
 * folder and need CurrentContextStorage to hold a usable context first. The session ID, device
 * info, app version and SDK version are set or created lazily, then read back as stored.
 */
package net.belnetec.androidsdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.UUID;

import net.belnetec.androidsdk.device.DeviceInfo;
import net.belnetec.androidsdk.version.VersionInfo;
import net.belnetec.androidsdk.version.VersionInfoImpl;

public class ClientConfig {
    public static final boolean EnableAssert = true;
    public static final int EventsAccumulatorCapacity = 3;
    public static final int EventsSendRetryDelay = 10000;

    private static final String BelneTecDir = "net.belnetec";
    /**
     * Name of the private SharedPreferences file that getSharedPrefs opens and that holds the two
     * keys below.
     */
    private static final String PrefsName = "0db21bc0-74b2-4146-aea8-190bba8860e9";
    private static final String AppKeyName = "4a9000c8-dcb7-4994-a8b6-3fa913a18c52";
    private static final String MainUrlName = "d8ace73c-e6ab-4de0-b231-bd054f676505";
    /**
     * Keys inside that file, written by saveDeviceSpecHash and saveStoreCountry and read back by
     * deviceSpecChanged and getStoreCountry.
     */
    private static final String DeviceSpecHashPref = "device_spec_hash";
    private static final String StoreCountryPref = "store_country";

    /**
     * Set by the first getSharedPrefs call and reused after that, so later Context arguments do
     * not change which file is used.
     */
    private static SharedPreferences mSharedPrefs;

    private static String mApiKey;
    /**
     * Both timeouts start at 60 * 1000 = 60000, and their setters store any int without checking
     * it.
     */
    private static int mConnectionTimeout = 60 * 1000;
    private static int mSocketTimeout = 60 * 1000;

    // Current session ID
    private static String mSessionId;

    /**
     * A null mStoreCountry can be a loaded result ("nothing saved"), so this flag records whether
     * preferences were already read and keeps them from being read again.
     */
    private static String mStoreCountry;
    private static boolean mStoreCountryLoaded;

    private static final String DefaultUrl = "https://www.sdkserver.example";
    /**
     * Starts at DefaultUrl, and setMainUrl falls back to it on blank input.
     */
    private static String mMainUrl = DefaultUrl;

    // Device info
    private static DeviceInfo mDeviceInfo;

    // SDK version info
    private static VersionInfo mVersionInfo;

    // Application version
    private static String mAppVersion;
    /**
     * Zero means no build number was read; getAppBuildString turns it into null.
     */
    private static long mAppBuild = 0;

    /**
     * A blank key is logged but still stored: null becomes "" and " key " becomes "key".
     */
    public static void setApiKey(String value, Context context) {
        if (SdkUtils.stringIsBlank(value)) {
            Log.e("API Token not defined or empty!");
        }

        mApiKey = value != null ? value.trim() : "";
    }

    /**
     * The first call must pass a non-null context, because the instance it opens is cached and
     * returned to every later caller.
     */
    public static SharedPreferences getSharedPrefs(Context context) {
        if (mSharedPrefs != null) {
            return mSharedPrefs;
        }

        mSharedPrefs = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);

        return mSharedPrefs;
    }

    // Save device hash to preferences
    public static void saveDeviceSpecHash(Context context, String deviceSpecHash) {
        // A null hash leaves any previously saved hash unchanged.
        if (deviceSpecHash == null) {
            return;
        }

        SharedPreferences prefs = getSharedPrefs(context);
        // apply() writes to disk in the background, so the new value is visible at once through
        // this same SharedPreferences instance.
        prefs.edit().putString(DeviceSpecHashPref, deviceSpecHash).apply();
    }

    // Check if device hash has changed
    public static boolean deviceSpecChanged(Context context) {
        String hash = DeviceSpecCollector.getHash();
        // With no current hash, the spec counts as unchanged, so callers do nothing.
        if (hash == null) {
            return false;
        }

        SharedPreferences prefs = getSharedPrefs(context);
        String savedHash = prefs.getString(DeviceSpecHashPref, null);

        // Also true when nothing was saved yet (savedHash null) and a current hash exists, so the
        // first run counts as a change.
        return !hash.equals(savedHash);
    }

    /**
     * Returns true only when the trimmed value differs from the current country. For example, " US
     * " against a stored "US" returns false and writes nothing.
     */
    public static boolean saveStoreCountry(Context context, String value) {
        if (SdkUtils.stringIsBlank(value)) {
            return false;
        }

        String country = value.trim();

        synchronized (ClientConfig.class) {
            // getStoreCountry takes the same monitor again (Java locks are reentrant), so the
            // comparison first loads any persisted country and is made against it.
            if (country.equals(getStoreCountry(context))) {
                return false;
            }

            mStoreCountry = country;
            mStoreCountryLoaded = true;
        }

        // Without a context the new country lives only in memory, but the call still reports a
        // change.
        if (context == null) {
            return true;
        }

        // A failed write is only logged. The in-memory value is already updated, so true is still
        // returned.
        try {
            SharedPreferences prefs = getSharedPrefs(context);
            if (prefs != null) {
                prefs.edit().putString(StoreCountryPref, country).apply();
            }
        }
        catch (Throwable e) {
            Log.fw("Store country save failed: %s", e.getMessage());
        }

        return true;
    }

    public static String getStoreCountry(Context context) {
        synchronized (ClientConfig.class) {
            // Once loaded, the cached value is returned even when it is null, with no second
            // preference read.
            if (mStoreCountryLoaded) {
                return mStoreCountry;
            }

            // Returns without setting the loaded flag, so a later call that has a context can
            // still read the persisted value.
            if (context == null) {
                return null;
            }

            try {
                SharedPreferences prefs = getSharedPrefs(context);
                String country = prefs != null ? prefs.getString(StoreCountryPref, null) : null;
                // A blank stored value is treated as no country, and any other value is trimmed.
                mStoreCountry = SdkUtils.stringIsBlank(country) ? null : country.trim();
            }
            catch (Throwable e) {
                Log.fw("Store country read failed: %s", e.getMessage());
                mStoreCountry = null;
            }

            mStoreCountryLoaded = true;
            return mStoreCountry;
        }
    }

    public static String getApiKey() {
        // This is null until setApiKey runs; after that it is at least "".
        if (mApiKey == null) {
            Log.e("No api key");
        }

        return mApiKey;
    }

    public static void setConnectionTimeout(int value) {
        mConnectionTimeout = value;
    }

    public static int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public static void setSocketTimeout(int value) {
        mSocketTimeout = value;
    }

    public static int getSocketTimeout() {
        return mSocketTimeout;
    }

    public static String getApiVersion() {
        // Every URL builder below inserts this version segment.
        return "v3";
    }

    public static String getMainUrl() {
        return mMainUrl;
    }

    public static void setMainUrl(String value, Context context) {
        // A blank value resets to DefaultUrl, and any other value is trimmed.
        mMainUrl = SdkUtils.stringIsBlank(value) ? DefaultUrl : value.trim();
    }

    public static String getPingUrl() {
        // With main URL M this gives M + "/api/v3/ping"; the other builders differ only in the
        // trailing path.
        return String.format("%s/api/%s/ping", getMainUrl(), getApiVersion());
    }

    public static String getStatisticsUrl() {
        return String.format("%s/api/%s/statistics", getMainUrl(), getApiVersion());
    }

    public static String getInAppPurchasesListUrl(String platform) {
        // The platform is inserted as given, with no URL encoding, and a null argument is
        // formatted as "null".
        return String.format("%s/api/%s/in_app_purchases?platform=%s", getMainUrl(), getApiVersion(), platform);
    }

    public static String getInAppPurchasesListUrl(String platform, String currency, String locale) {
        String url = String.format("%s/api/%s/in_app_purchases?platform=%s", getMainUrl(), getApiVersion(), platform);

        // Each parameter is appended as given, only when non-null. With "android" and "USD" the
        // URL ends "?platform=android&currency=USD".
        if (currency != null) {
            url += String.format("&currency=%s", currency);
        }

        if (locale != null) {
            url += String.format("&locale=%s", locale);
        }

        return url;
    }

    public static String getInAppPurchasesStartUrl() {
        return String.format("%s/api/%s/in_app_purchases/begin", getMainUrl(), getApiVersion());
    }

    public static String getInAppPurchaseValidateUrl() {
        return String.format("%s/api/%s/in_app_purchases/validate", getMainUrl(), getApiVersion());
    }

    public static String getInAppPurchaseConsumeUrl() {
        return String.format("%s/api/%s/in_app_purchases/consume", getMainUrl(), getApiVersion());
    }

    public static String getInAppPurchasesLogsUrl(String id) {
        // The id goes into the path as given, with no encoding.
        return String.format("%s/api/%s/purchase_logs/%s", getMainUrl(), getApiVersion(), id);
    }

    public static String getInAppPurchasesPendingUrl(String deviceId) {
        String url = String.format("%s/api/%s/purchase_logs/pending", getMainUrl(), getApiVersion());

        // A null or empty device id leaves the query string off entirely.
        if ((deviceId != null) && (!deviceId.isEmpty())) {
            url += String.format("?device_id=%s", deviceId);
        }

        return url;
    }

    public static String getInAppPurchaseConfirmUrl(String id) {
        return String.format("%s/api/%s/purchase_logs/%s/confirm", getMainUrl(), getApiVersion(), id);
    }

    public static String getCredentialsUrl() {
        return String.format("%s/api/%s/profile/register", getMainUrl(), getApiVersion());
    }

    public static String getDeviceUrl() {
        return String.format("%s/api/%s/device", getMainUrl(), getApiVersion());
    }

    public static String getAuthTokenUrl() {
        // Produces the same path as getAccountUrl.
        return String.format("%s/api/%s/profile", getMainUrl(), getApiVersion());
    }

    public static String getAccountUrl() {
        return String.format("%s/api/%s/profile", getMainUrl(), getApiVersion());
    }

    public static String getAccountLinkUrl() {
        return String.format("%s/api/%s/profile/link", getMainUrl(), getApiVersion());
    }

    public static String getAccountLinkCodeUrl() {
        return String.format("%s/api/%s/profile/link_code", getMainUrl(), getApiVersion());
    }

    public static String getQueryUserUrl(String userId) {
        return String.format("%s/api/%s/players/%s", getMainUrl(), getApiVersion(), userId);
    }

    public static String getQueryUsersUrl() {
        return String.format("%s/api/%s/players/search", getMainUrl(), getApiVersion());
    }

    public static String getChatUrl(String chatId) {
        return String.format("%s/api/%s/chats/%s", getMainUrl(), getApiVersion(), chatId);
    }

    public static String getChatMessagesUrl(String chatId) {
        // This is the getChatUrl path with "/messages" appended, so the chat id goes in unencoded.
        return getChatUrl(chatId) + "/messages";
    }

    public static String getQueryAchievementsUrl() {
        return String.format("%s/api/%s/achievements", getMainUrl(), getApiVersion());
    }

    public static String getRevealAchievementUrl(String achievementId) {
        return String.format("%s/api/%s/achievements/%s/reveal", getMainUrl(), getApiVersion(), achievementId);
    }

    public static String getUnlockAchievementUrl(String achievementId) {
        return String.format("%s/api/%s/achievements/%s/unlock", getMainUrl(), getApiVersion(), achievementId);
    }

    public static String getResetAchievementsUrl() {
        // Produces the same path as getQueryAchievementsUrl.
        return String.format("%s/api/%s/achievements", getMainUrl(), getApiVersion());
    }

    public static String getQueryLeaderboardsUrl() {
        return String.format("%s/api/%s/leaderboards", getMainUrl(), getApiVersion());
    }

    public static String getPostScoreUrl() {
        return String.format("%s/api/%s/leaderboards/scores", getMainUrl(), getApiVersion());
    }

    public static String getQueryRankUrl(String leaderboardId) {
        return String.format("%s/api/%s/leaderboards/%s/rank", getMainUrl(), getApiVersion(), leaderboardId);
    }

    public static String getQueryRankListUrl(String leaderboardId) {
        return String.format("%s/api/%s/leaderboards/%s/scores", getMainUrl(), getApiVersion(), leaderboardId);
    }

    public static String getQueryCompetitionsListUrl() {
        return String.format("%s/api/%s/competitions", getMainUrl(), getApiVersion());
    }

    public static String getQueryCompetitionUrl(String competitionId) {
        return String.format("%s/api/%s/competitions/%s", getMainUrl(), getApiVersion(), competitionId);
    }

    public static String getQueryCompetitionInfoUrl(String competitionId) {
        return String.format("%s/api/%s/competitions/%s/info", getMainUrl(), getApiVersion(), competitionId);
    }

    public static String getQueryGiftsUrl() {
        return String.format("%s/api/%s/gifts", getMainUrl(), getApiVersion());
    }

    public static String getConsumeGiftUrl(String giftId) {
        return String.format("%s/api/%s/gifts/%s", getMainUrl(), getApiVersion(), giftId);
    }

    public static String getSendGiftUrl() {
        return String.format("%s/api/%s/gifts", getMainUrl(), getApiVersion());
    }

    public static String getQueryAvailableRecipientsUrl() {
        return String.format("%s/api/%s/gifts/recipients", getMainUrl(), getApiVersion());
    }

    public static String getStorageListUrl() {
        return String.format("%s/api/%s/saves", getMainUrl(), getApiVersion());
    }

    public static String getStorageUploadUrl() {
        return String.format("%s/api/%s/saves", getMainUrl(), getApiVersion());
    }

    public static String getStorageDownloadUrl(String fileName) {
        return String.format("%s/api/%s/saves/%s", getMainUrl(), getApiVersion(), fileName);
    }

    public static String getStorageDeleteUrl(String fileName) {
        return String.format("%s/api/%s/saves/%s", getMainUrl(), getApiVersion(), fileName);
    }

    public static String getRemoteContentUrl() {
        return String.format("%s/api/%s/remote_content", getMainUrl(), getApiVersion());
    }

    /**
     * The content's title is appended to this.
     */
    public static String getSingleRemoteContentUrl() {
        return String.format("%s/api/%s/remote_content/", getMainUrl(), getApiVersion());
    }

    public static String getAppHeader() {
        return "X-APP-TOKEN";
    }

    public static String getAuthHeader() {
        return "X-AUTH-TOKEN";
    }

    public static String getDeviceHeader() {
        return "X-DEVICE-ID";
    }

    public static String getSdkVersionKey() {
        return "X-SDK-VERSION";
    }

    public static String getAppVersionKey() {
        return "X-APP-VERSION";
    }

    // Get instance files directory
    public static File getFilesDir() {
        // Requires an app context in CurrentContextStorage; files go under files/net.belnetec.
        File appDir = CurrentContextStorage.getAppContext().getFilesDir();
        return new File(appDir.getAbsolutePath(), BelneTecDir);
    }

    // Get files directory for accounts
    public static File getFilesDirForAccounts() {
        return new File(getFilesDir(), "accounts");
    }

    // Get files directory for account
    public static File getFilesDirForAccount(UUID accountKey) {
        // A null key maps to the single "default" folder, so all accounts without a key share it.
        return new File(getFilesDirForAccounts(), accountKey != null ? accountKey.toString() : "default");
    }

    // Get instance cache directory
    public static File getCacheDir() {
        // Needs CurrentContextStorage.getAppContext() to return a context. It returns null when
        // none is stored or a stored Activity is finishing, and the call below then throws
        // NullPointerException.
        return getCacheDir(CurrentContextStorage.getAppContext());
    }

    // Get instance cache directory
    public static File getCacheDir(Context context) {
        File extCacheDir = context.getExternalCacheDir();
        // Prefers the external cache directory and falls back to internal cache when
        // getExternalCacheDir() returns null, for example when external storage is unavailable.
        File cacheDir = extCacheDir == null ? context.getCacheDir() : extCacheDir;

        return new File(cacheDir, BelneTecDir);
    }

    // Get cache directory for accounts
    public static File getCacheDirForAccounts() {
        return new File(getCacheDir(), "accounts");
    }

    // Get cache directory for account
    public static File getCacheDirForAccount(UUID accountKey) {
        return new File(getCacheDirForAccounts(), accountKey != null ? accountKey.toString() : "default");
    }

    // Avatar images cache directory
    public static File getAvatarCacheDir() {
        return new File(getCacheDir().getAbsolutePath(), "avatar_cache");
    }

    // Remote content cache directory
    public static File getResourcesCacheDir() {
        return new File(getCacheDir().getAbsolutePath(), "resources_cache");
    }

    // Get current session ID
    public static String getSessionId() {
        // This is null until generateSessionId has run once.
        return mSessionId;
    }

    // Generate random session ID
    public static void generateSessionId() {
        // Each call replaces the previous ID with a new random UUID string.
        mSessionId = UUID.randomUUID().toString();
    }

    // Set device info
    public static void setDeviceInfo(DeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    // Get device info
    public static DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public static void setAppVersion(Context context) {
        try {
            // If the package lookup fails, the warning is logged and the earlier values stay: null
            // for the version and 0 for the build.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mAppVersion = packageInfo.versionName;
            mAppBuild = packageInfo.getLongVersionCode();
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.w("Failed to get application version: " + e);
        }
    }

    public static String getAppVersion() {
        return mAppVersion;
    }

    public static long getAppBuild() {
        return mAppBuild;
    }

    public static String getAppBuildString() {
        // A build of 0 or below (never read) gives null rather than "0".
        return mAppBuild > 0 ? String.valueOf(mAppBuild) : null;
    }

    // Get SDK version information
    public static VersionInfo getSdkVersion() {
        // Created on first call and reused after that.
        if (mVersionInfo == null) {
            mVersionInfo = new VersionInfoImpl();
        }

        return mVersionInfo;
    }

    public static int getDownloadBufferSize() {
        // 0x800 = 2048.
        return 0x800;
    }
}
