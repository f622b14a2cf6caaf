/*
 * Gives each Robolectric test a freshly started SDK. Before a test it clears the SDK's
 * process-wide static fields by reflection, starts a GameServer, sets the device's ANDROID_ID,
 * builds an Activity and passes it to SdkMain.init. After the test it stops the server. The
 * listeners built here append what the SDK reports to one shared results list. next() hands those
 * entries out in arrival order, and waitFor keeps running the main looper until the awaited
 * condition holds.
 */
package net.belnetec.androidsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.belnetec.androidsdk.accounts.impl.DeviceCredentials;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.DeviceSpecCollector;
import net.belnetec.androidsdk.leaderboards.LeaderboardScoreCache;
import net.belnetec.androidsdk.stats.EventTracker;
import net.belnetec.androidsdk.stats.EventTrackerImpl;
import net.belnetec.androidsdk.stats.EventsAccumulator;
import net.belnetec.androidsdk.stats.EventsJournal;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.GameServer;

/**
 * Each test gets a fresh SDK (the process-wide statics are cleared), a game activity, and the
 * stand-in server on a free port of 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final String ApiKey = "test-api-key";
    /**
     * Written as the device's ANDROID_ID before SdkMain.init, so every test and every restart
     * starts with the same value.
     */
    protected static final String AndroidId = "9774d56d682e549c";

    /** What the SDK reported to task and result() listeners, in order: "ok", a value or "failed: ...". */
    protected final List<Object> results = new CopyOnWriteArrayList<>();

    /**
     * Shared listener for calls that report no value. Tests compare next() against "ok" or against
     * text that starts with "failed: ".
     */
    protected final AsyncTaskListener task = new AsyncTaskListener() {
        @Override
        public void onTaskSucceeded() {
            results.add("ok");
        }

        @Override
        public void onTaskFailed(String error) {
            results.add("failed: " + error);
        }
    };

    /**
     * Set anew in startSdk for each test and stopped in stopServer.
     */
    protected GameServer server;
    /**
     * Owns the activity's lifecycle. restartSdk reuses its activity, so a restart does not build a
     * new one.
     */
    protected ActivityController<Activity> host;
    protected Activity activity;

    @Before
    public void startSdk() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // Clears before init, so that init builds new singletons and does not reuse the previous
        // test's.
        resetStatics();
        // Port 0 gives the free port that the class comment promises. authenticate reads the
        // address back through server.url().
        server = GameServer.start(0);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, AndroidId);
        // setup() takes the activity through create, start and resume before the SDK receives it.
        host = Robolectric.buildActivity(Activity.class).setup();
        activity = host.get();
        SdkMain.init(activity);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Builds a new listener on each call. A success appends the value itself, so callers cast what
     * next() returns. A failure appends "failed: " plus the error, and tests recognise failures by
     * that prefix.
     */
    protected <T> AsyncTaskWithResultListener<T> result() {
        return new AsyncTaskWithResultListener<T>() {
            @Override
            public void onTaskSucceeded(T value) {
                results.add(value);
            }

            @Override
            public void onTaskFailed(String error) {
                results.add("failed: " + error);
            }
        };
    }

    /**
     * Index of the next entry that next() returns. JUnit makes a new instance for each test, so it
     * starts at 0 each time.
     */
    private int seen;

    /** Waits for the next thing that a listener hears. */
    protected Object next() {
        // For example, with seen at 2 and three entries present, this returns results.get(2) and
        // leaves seen at 3.
        waitFor(() -> results.size() > seen);
        return results.get(seen++);
    }

    protected void authenticate() {
        // Uses the fixed key and this test's server address.
        SdkMain.authenticate(ApiKey, server.url());
    }

    /**
     * Starts the SDK as a new process would: the statics are cleared and the stored preferences
     * and files stay.
     */
    protected void restartSdk() throws Exception {
        // The old run's journal writer finishes its queue first, as it would before a process ends.
        if (SdkMain.getEventTracker() != null)
            journal(SdkMain.getEventTracker()).dispose();
        // Only the statics are cleared. Shared preferences and files written by the earlier run
        // remain for the new init to find.
        resetStatics();
        SdkMain.init(activity);
    }

    /**
     * Runs the main looper until the condition holds; results are posted to it from worker threads.
     */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives a 15-second deadline. A condition that never holds fails the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            // Runs callbacks already posted to the main looper. The sleep that follows gives
            // worker threads time to post more.
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last pass runs callbacks queued behind the one that made the condition true.
        idle();
    }

    protected static void idle() {
        // Runs every task on the paused main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void resetStatics() throws Exception {
        clear(SdkCore.class, "_instance");
        clear(DeviceCredentials.class, "_instance");
        // mStoreCountryLoaded is a boolean, so clear sets it to false. The other fields become
        // null.
        clear(ClientConfig.class, "mSharedPrefs", "mApiKey", "mStoreCountry", "mStoreCountryLoaded");
        clear(CurrentContextStorage.class, "mAppContext", "mActivity");
        clear(DeviceSpecCollector.class, "_spec");
        clear(LeaderboardScoreCache.class, "mInstance");
    }

    /**
     * Walks two private fields: the tracker's _accumulator, then that accumulator's
     * _uncompletedEvents. Field.get throws if the tracker is not an EventTrackerImpl.
     */
    private static EventsJournal journal(EventTracker tracker) throws Exception {
        Field accumulator = EventTrackerImpl.class.getDeclaredField("_accumulator");
        accumulator.setAccessible(true);
        Field journal = EventsAccumulator.class.getDeclaredField("_uncompletedEvents");
        journal.setAccessible(true);
        return (EventsJournal) journal.get(accumulator.get(tracker));
    }

    /**
     * Handles static fields only, because set receives a null target. An unknown name throws
     * NoSuchFieldException and fails the setup.
     */
    protected static void clear(Class<?> type, String... names) throws Exception {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // A primitive boolean cannot hold null, so it gets false. Every other field gets null.
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }
}
