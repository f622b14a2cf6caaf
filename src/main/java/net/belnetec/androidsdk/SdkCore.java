/*
 * Holds the process-wide SDK state behind a lazily created singleton that SdkMain and SdkInternal
 * reach through instance(). init() stores the activity and device info in ClientConfig.
 * authenticate() then sets the URL and key, starts the event tracker, authenticates the main
 * account and asks for a device spec sync. Feature managers are built on their first getter call
 * and released by dispose(), which also ends the tracker session. Device spec uploads go through
 * one DeviceSpecSync, whose callback runs the PUT on a daemon thread that reports done() when it
 * finishes.
 */
package net.belnetec.androidsdk;

import android.app.Activity;
import android.content.Context;

import java.text.MessageFormat;
import java.util.UUID;

import net.belnetec.androidsdk.accounts.impl.AccountManagerImpl;
import net.belnetec.androidsdk.accounts.impl.DeviceCredentials;
import net.belnetec.androidsdk.achievements.AchievementManagerImpl;
import net.belnetec.androidsdk.chats.ChatsManagerImpl;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.DeviceSpecCollector;
import net.belnetec.androidsdk.common.DeviceSpecSync;
import net.belnetec.androidsdk.common.ExceptionHelper;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.NullAsyncTaskListener;
import net.belnetec.androidsdk.common.Profiler;
import net.belnetec.androidsdk.common.RequestExecutor;
import net.belnetec.androidsdk.device.DeviceInfoImpl;
import net.belnetec.androidsdk.inapp.InAppManagerImpl;
import net.belnetec.androidsdk.rcontent.ContentManagerImpl;
import net.belnetec.androidsdk.reachability.ReachabilityManagerImpl;
import net.belnetec.androidsdk.stats.EventTrackerImpl;
import net.belnetec.androidsdk.users.UsersCache;
import net.belnetec.androidsdk.users.UsersManagerImpl;

import org.json.JSONObject;

public class SdkCore {
    private static Object _instanceLock = new Object();
    private static SdkCore _instance;
    private AccountManagerImpl mAccountManager;
    private AchievementManagerImpl mAchievementManager;
    /**
     * Set only once authenticate() gets past session, URL and key setup; it gates
     * resyncDeviceSpec().
     */
    private boolean mAuthenticated;
    private ChatsManagerImpl mChatsManager;
    private ContentManagerImpl mContentManager;
    /**
     * True from dispose() until the next init().
     */
    private boolean mDisposed;
    private EventTrackerImpl mEventTracker;
    private InAppManagerImpl mInAppManager;
    private boolean mInited;
    private Profiler mProfiler;
    private ReachabilityManagerImpl mReachabilityManager;
    private UsersCache mUsersCache;
    private UsersManagerImpl mUsersManager;

    /**
     * The callback given here is how a request() on this object ends up in startDeviceSpecPut().
     */
    private final DeviceSpecSync mSpecSync = new DeviceSpecSync(() -> {
        startDeviceSpecPut();
    });


    /**
     * The shared instance is created on the first call under _instanceLock. The public constructor
     * builds separate instances that the static facades do not see.
     */
    static public SdkCore instance() {
        synchronized (_instanceLock) {
            if (_instance == null)
                _instance = new SdkCore();
        }
        return _instance;
    }

    public SdkCore() {
    }

    public boolean inited() {
        return mInited;
    }

    public boolean disposed() {
        return mDisposed;
    }

    public boolean authenticated() {
        return mAuthenticated;
    }

    public boolean accountJustCreated() {
        return DeviceCredentials.instance().justCreated();
    }

    /**
     * A second call only logs a warning and keeps the first activity. After dispose() (the activity
     * destroyed and created anew) init() runs again and clears disposed().
     */
    public void init(Activity activity) {
        // Re-initialization is allowed only after dispose(); a fresh instance has mInited false
        // and passes.
        if (mInited && !mDisposed) {
            Log.w("Android SDK already initialized!");
            return;
        }

        // The activity is stored before the app context is read from the same storage.
        CurrentContextStorage.setActivity(activity);

        Context context = CurrentContextStorage.getAppContext();

        DeviceInfoImpl info = new DeviceInfoImpl(context);

        ClientConfig.setDeviceInfo(info);
        ClientConfig.setAppVersion(context);

        // The flags change only after device info and app version are set, so an exception above
        // leaves inited() false.
        mInited = true;
        mDisposed = false;
    }

    public void authenticate(String apiKey, String mainUrl) {
        try {
            Context context = CurrentContextStorage.getAppContext();

            // Each authenticate() call starts a new session id before this session makes any
            // request.
            ClientConfig.generateSessionId();

            // URL and key are stored before the tracker and account manager are created further
            // down.
            ClientConfig.setMainUrl(mainUrl, context);
            ClientConfig.setApiKey(apiKey, context);

            // The API token itself is kept out of the log
            Log.i(MessageFormat.format(
                    "Android SDK initialized.\n" +
                    "    Version: {0}\n" +
                    "    API Token: {1}\n" +
                    "    URL: {2}",
                    ClientConfig.getSdkVersion().toString(),
                    "***", mainUrl));

            // An exception before this point leaves mAuthenticated false. All exceptions are
            // caught and logged below rather than thrown to the caller.
            mEventTracker = new EventTrackerImpl().run();
            mAuthenticated = true;
            // Registers the device when needed and gets the main account's token.
            getAccountManager().authenticate(new NullAsyncTaskListener());
            // Skipped while the device has no valid credentials; resyncDeviceSpec() can start it
            // later once authenticated.
            syncDeviceSpec();
        } catch (Exception e) {
            Log.e("Android SDK init failed: \n" + ExceptionHelper.GetStackTrace(e));
        }
    }

    /**
     * Does nothing before authenticate() has succeeded, so early country reports do not start
     * uploads.
     */
    public void resyncDeviceSpec() {
        if (!mAuthenticated)
            return;
        syncDeviceSpec();
    }

    /**
     * This static entry works without an instance. When saveStoreCountry() returns false it stops
     * there. Otherwise the collector is updated on the request executor, and a resync follows only
     * when updateStoreCountry() reports a change.
     */
    public static void onStoreCountryReported(Context context, final String country) {
        if (!ClientConfig.saveStoreCountry(context, country))
            return;
        RequestExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                if (DeviceSpecCollector.updateStoreCountry(country))
                    SdkCore.instance().resyncDeviceSpec();
            }
        });
    }

    /**
     * Only a device with valid credentials can upload its spec.
     */
    private void syncDeviceSpec() {
        if (!DeviceCredentials.instance().isValid())
            return;
        mSpecSync.request();
    }

    /**
     * The upload runs on its own daemon thread, so it does not block the caller or keep the
     * process alive.
     */
    private void startDeviceSpecPut() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = CurrentContextStorage.getAppContext();
                    // A PUT happens only when ClientConfig reports a spec change; otherwise the
                    // thread just reports done().
                    if (ClientConfig.deviceSpecChanged(context)) {
                        JSONObject spec = new JSONObject(DeviceSpecCollector.getJson());
                        // The hash is read from the spec before the spec is wrapped as {"device":
                        // spec}. A spec without specs_hash stores null.
                        String currentDeviceSpecHash = spec.has("specs_hash") ? spec.getString("specs_hash") : null;
                        JSONObject device = new JSONObject();
                        device.put("device", spec);

                        HttpHelper.sendRequestNoAuth(-1, HttpHelper.requestPut(ClientConfig.getDeviceUrl(), device));

                        // The hash is saved only after the send returns without an exception, so a
                        // failed upload leaves the stored hash as it was.
                        ClientConfig.saveDeviceSpecHash(context, currentDeviceSpecHash);
                        Log.fd("Device spec synced (%s)", currentDeviceSpecHash);
                    }
                } catch (Exception e) {
                    Log.fw("Device spec sync failed: %s", e.getMessage());
                } finally {
                    // Reported in finally, so success, no change and failure all end the sync.
                    mSpecSync.done();
                }
            }
        });

        t.setDaemon(true);
        t.start();
    }

    public void setProfiler(Profiler profiler) {
        mProfiler = profiler;
    }

    public UUID getDeviceId() {
        return DeviceCredentials.instance().getDeviceId();
    }

    /**
     * The tracker session is ended and flushed before the tracker reference is dropped. The
     * account manager and users cache are not cleared, so later getters return those same objects.
     * The reachability manager is cleared without a dispose call. The other getters build fresh
     * managers on next use.
     */
    public void dispose() {
        if (mEventTracker != null) {
            mEventTracker.sessionEnd();
            mEventTracker.flush();
        }
        if (mInAppManager != null)
            mInAppManager.dispose();
        if (mAccountManager != null)
            mAccountManager.dispose();
        if (mUsersManager != null)
            mUsersManager.dispose();
        if (mChatsManager != null)
            mChatsManager.dispose();
        if (mAchievementManager != null)
            mAchievementManager.dispose();
        if (mContentManager != null)
            mContentManager.dispose();

        mEventTracker = null;
        mInAppManager = null;
        mReachabilityManager = null;
        mUsersManager = null;
        mChatsManager = null;
        mAchievementManager = null;
        mContentManager = null;
        mDisposed = true;
    }

    /**
     * Null before authenticate() and after dispose(); unlike the other getters, it does not create
     * one.
     */
    public EventTrackerImpl getEventTracker() {
        return mEventTracker;
    }

    public InAppManagerImpl getInAppManager() {
        if (mInAppManager == null)
            mInAppManager = new InAppManagerImpl();
        return mInAppManager;
    }

    /**
     * Built on first use from the app context, the shared device credentials and the same
     * UsersCache the users manager gets.
     */
    public AccountManagerImpl getAccountManager() {
        if (mAccountManager == null)
            mAccountManager = new AccountManagerImpl(
                CurrentContextStorage.getAppContext(),
                DeviceCredentials.instance(),
                getUsersCache());
        return mAccountManager;
    }

    public UsersManagerImpl getUsersManager() {
        if (mUsersManager == null)
            mUsersManager = new UsersManagerImpl(getUsersCache());
        return mUsersManager;
    }

    public ReachabilityManagerImpl getReachabilityManager() {
        if (mReachabilityManager == null)
            mReachabilityManager = new ReachabilityManagerImpl();
        return mReachabilityManager;
    }

    public ChatsManagerImpl getChatsManager() {
        if (mChatsManager == null)
            mChatsManager = new ChatsManagerImpl();
        return mChatsManager;
    }

    public AchievementManagerImpl getAchievementManager() {
        if (mAchievementManager == null)
            mAchievementManager = new AchievementManagerImpl();
        return mAchievementManager;
    }

    public ContentManagerImpl getContentManager() {
        if (mContentManager == null)
            mContentManager = new ContentManagerImpl();
        return mContentManager;
    }

    /**
     * One cache shared by the account and users managers; dispose() does not clear it.
     */
    public UsersCache getUsersCache() {
        if (mUsersCache == null)
            mUsersCache = new UsersCache();
        return mUsersCache;
    }

    public Profiler getProfiler() {
        return mProfiler;
    }
}
