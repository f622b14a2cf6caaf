/*
 * Tracks analytics sessions and events. Each public call builds an Event and hands it to an
 * EventsAccumulator, which works in a directory under the app's files dir and is paired with an
 * EventsUploader. Session state lives in in-memory flags, while two SharedPreferences timestamps
 * let run() credit timed events that a killed process left open. After dispose, the start, end,
 * custom, timed and purchase calls throw AssertionError, while pause and resume return quietly.
 * The String overloads parse JSON and log parse errors instead of throwing.
 */
package net.belnetec.androidsdk.stats;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Date;
import java.util.Locale;

import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists the last activity time and the last resume (or pause) time in SharedPreferences. On the
 * next run, timed events left open can then be extended and completed.
 */
public class EventTrackerImpl implements EventTracker {

    /**
     * Needs CurrentContextStorage to hold the app context. When the events directory cannot be
     * created, no accumulator is built.
     */
    public EventTrackerImpl() {

        File workDir = prepareWorkDir(CurrentContextStorage.getAppContext());
        if (workDir != null) {

            EventsUploader uploader = new EventsUploader(workDir);

            _accumulator = new EventsAccumulator(workDir, uploader);
        }

        _sharedPrefs = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());

        _paused = false;
    }

    /**
     * The order matters. Leftover timed events are first prolonged to the previous process's last
     * activity time, counted from its last resume if one was stored. Both stored times are then
     * cleared so they cannot be applied again, and only after that are events completed and
     * uploaded. Example: last activity 12:10 and last resume 12:00 give each open timed event up
     * to 600 seconds, less if it started after 12:00.
     */
    public EventTrackerImpl run() {

        Log.d("Events tracker run");

        Date prevSessionLastTimestamp = getPrevSessionLastTimestamp();
        if (prevSessionLastTimestamp != null) {

            // Previous session was not terminated properly. Lets try to update duration of possible unfinished timed events

            _accumulator.updateTimedEventsDurationTill(prevSessionLastTimestamp, getPrevSessionResumeTimestamp());
        }

        updatePrevSessionResumeTimestamp(null);
        updatePrevSessionLastTimestamp(null);

        _accumulator.completeTimedEvents();
        _accumulator.uploadCompletedEvents();
        _accumulator.run();

        sendInstall();

        return this;
    }

    /**
     * The install counts as sent if the current boolean key is true or the older string key equals
     * "true". The flag is set as soon as the event is handed to the accumulator.
     */
    private void sendInstall() {

        boolean isSent =
                _sharedPrefs.getBoolean(InstallSentKey, false) ||
                        _sharedPrefs.getString(InstallSentKeyLegacy, "").equals("true");

        if (!isSent) {

            JSONObject props = new JSONObject();

            try {


                props.put("platform", "Android");
                // Names come out in English because Locale.US is passed, for example German rather
                // than Deutsch.
                props.put("language", Locale.getDefault().getDisplayLanguage(Locale.US));
                props.put("country", Locale.getDefault().getDisplayCountry(Locale.US));

            } catch (JSONException e) {

                Log.e("Can't attach props to install", e);
            }

            Event e = Event.createUrgent(kInstall, props);

            _accumulator.addEvent(e);

            _sharedPrefs.edit().putBoolean(InstallSentKey, true).apply();
        }
    }

    private static File prepareWorkDir(Context context) {

        // EventsDir starts with a slash, but File(parent, child) still resolves it under
        // getFilesDir(). The method returns null only when the folder is missing and mkdirs fails.
        File workDir = new File(context.getFilesDir(), EventsDir);

        if (!workDir.exists()) {

            if (!workDir.mkdirs()) {

                Log.fe("Can't create directory '%s'", workDir.getAbsolutePath());

                return null;
            }
        }

        Log.fv("Directory '%s' created", workDir.getAbsolutePath());

        return workDir;
    }

    @Override
    public void sessionStart() {

        sessionStart((JSONObject) null);
    }

    @Override
    public void sessionStart(JSONObject props) {

        disposedGuard();

        _sessionStarted = true;

        // Session start is a timed event, so its duration grows with the session until sessionEnd
        // or a later run() completes it.
        final Event e = Event.createTimed(kSessionStart, props);

        _accumulator.addEvent(e);

        // Every recorded event refreshes the stored last activity time, which the next run() uses
        // as the end of a session that did not finish properly.
        updatePrevSessionLastTimestamp(e.timestamp());
    }

    public void sessionStart(final String json) {

        try {

            sessionStart(json != null ? new JSONObject(json) : null);

        } catch (JSONException e) {

            Log.e(e);
        }
    }

    @Override
    public void sessionEnd() {

        sessionEnd((JSONObject) null);
    }

    /**
     * Ignored before sessionStart and after a first end. The end time is applied to open timed
     * events, counted from the last resume. Those events are then completed and uploaded with the
     * blocking variant.
     */
    @Override
    public void sessionEnd(JSONObject props) {

        disposedGuard();

        if (!_sessionStarted || _sessionFinished) {

            return;
        }

        Event e = Event.create(kSessionEnd, props);

        _accumulator.addEvent(e);

        _accumulator.updateTimedEventsDurationTill(e.timestamp(), _lastResumeTimestamp);
        _accumulator.completeTimedEvents();
        _accumulator.uploadCompletedEventsSync();

        updatePrevSessionLastTimestamp(e.timestamp());

        _sessionFinished = true;
    }

    public void sessionEnd(final String json) {

        try {

            sessionEnd(json != null ? new JSONObject(json) : null);

        } catch (JSONException e) {

            Log.e(e);
        }
    }

    @Override
    public void sessionPause() {

        sessionPause(null);
    }

    @Override
    public void sessionPause(final JSONObject props) {

        // Ignored unless a session is running and not already paused.
        if (!_sessionStarted || _sessionFinished || _paused || _disposed) {

            return;
        }

        _paused = true;

        Event e = Event.create(kSessionPause, props);

        _accumulator.addEvent(e);

        // Open timed events are credited up to the pause before they are paused. Later prolonging
        // starts from the next resume, so the paused gap is not counted.
        _accumulator.updateTimedEventsDurationTill(e.timestamp(), _lastResumeTimestamp);
        _accumulator.pauseTimedEvents();
        _accumulator.uploadCompletedEvents();

        updatePrevSessionLastTimestamp(e.timestamp());
        // The time up to the pause is counted now, so a run after a kill in the background does not
        // count it again from the last resume.
        updatePrevSessionResumeTimestamp(e.timestamp());
    }

    @Override
    public void sessionResume() {

        sessionResume(null);
    }

    @Override
    public void sessionResume(final JSONObject props) {

        // Works only after a pause; a second resume is ignored.
        if (!_sessionStarted || _sessionFinished || !_paused || _disposed) {

            return;
        }

        _paused = false;

        Event e = Event.create(kSessionResume, props);

        _accumulator.addEvent(e);

        _accumulator.resumeTimedEvents();

        // This becomes the start point for later duration updates. Example: with a pause at 10:00
        // and a resume at 10:20, ending at 10:30 adds 600 seconds to an open timed event rather
        // than 1800.
        _lastResumeTimestamp = e.timestamp();

        updatePrevSessionResumeTimestamp(e.timestamp());
        updatePrevSessionLastTimestamp(e.timestamp());
    }

    @Override
    public void customEvent(String name) {

        customEvent(name, (JSONObject) null);
    }

    @Override
    public void customEvent(String name, JSONObject props) {

        disposedGuard();

        // Only warns; the event is still recorded when no session was started.
        sessionStartedGuard();

        Event e = Event.create(name, props);

        _accumulator.addEvent(e);

        updatePrevSessionLastTimestamp(e.timestamp());
    }

    public void customEvent(String name, String json) {

        try {

            customEvent(name, json != null ? new JSONObject(json) : null);

        } catch (JSONException e) {

            Log.e(e);
        }
    }

    @Override
    public void timedEventStart(String name) {

        timedEventStart(name, (JSONObject) null);
    }

    @Override
    public void timedEventStart(String name, JSONObject props) {

        disposedGuard();

        sessionStartedGuard();

        Event e = Event.createTimed(name, props);

        _accumulator.addEvent(e);

        updatePrevSessionLastTimestamp(e.timestamp());
    }

    public void timedEventStart(String name, String json) {

        try {

            timedEventStart(name, json != null ? new JSONObject(json) : null);

        } catch (JSONException e) {

            Log.e(e);
        }
    }

    @Override
    public void timedEventEnd(final String name) {

        timedEventEnd(name, (JSONObject) null);
    }

    @Override
    public void timedEventEnd(final String name, final JSONObject props) {

        disposedGuard();

        sessionStartedGuard();

        // The same timestamp serves for the duration update and for the stored activity time. The
        // last resume time is passed as the starting point, and the props travel with the update.
        final Date timestamp = new Date();

        _accumulator.updateTimedEventDuration(name, timestamp, _lastResumeTimestamp, props);
        _accumulator.completeTimedEvent(name);

        updatePrevSessionLastTimestamp(timestamp);
    }

    public void timedEventEnd(final String name, final String json) {

        try {

            timedEventEnd(name, json != null ? new JSONObject(json) : null);

        } catch (JSONException e) {

            Log.e(e);
        }
    }

    @Override
    public void itemPurchased(String itemId, String transactionId, float price, String currency) {

        itemPurchased(itemId, transactionId, price, currency, (JSONObject) null);
    }

    @Override
    public void itemPurchased(String itemId, String transactionId, float price, String currency, JSONObject props) {

        disposedGuard();

        sessionStartedGuard();

        // The fixed purchase fields are written first, with the store always Google Play, and the
        // caller's props are then copied in through SdkUtils.copyJson. On a JSON error the event
        // is still sent with whatever fields were added.
        JSONObject purchaseProps = new JSONObject();

        try {

            purchaseProps.put("item", itemId);
            purchaseProps.put("transcationId", transactionId);
            purchaseProps.put("store", "Google Play");
            purchaseProps.put("price", price);
            purchaseProps.put("currency", currency);

            if (props != null) {

                SdkUtils.copyJson(props, purchaseProps);
            }

        } catch (JSONException e) {

            Log.e("Can't attach props to 'item_purchased' event", e);
        }

        Event e = Event.create(kItemPurchased, purchaseProps);

        _accumulator.addEvent(e);

        updatePrevSessionLastTimestamp(e.timestamp());
    }

    public void itemPurchased(String itemId, String transactionId, float price, String currency, String json) {

        try {

            itemPurchased(itemId, transactionId, price, currency, json != null ? new JSONObject(json) : null);

        } catch (JSONException e) {

            Log.e(e);
        }
    }

    /**
     * Uploads synchronously before disposing the accumulator. _disposed is set last, so the
     * guarded calls start throwing only once this returns.
     */
    public void dispose() {

        // synchronously upload all remaining events
        _accumulator.uploadCompletedEventsSync();
        _accumulator.dispose();

        _disposed = true;

        Log.d("Events tracker disposed");
    }

    public void sync() {

        _accumulator.sync();
    }

    @Override
    public void flush() {

        _accumulator.uploadCompletedEvents();
    }

    private void updatePrevSessionLastTimestamp(final Date ts) {

        updateTimestamp(_sharedPrefs.edit(), PrevSessionLastTimestampKey, ts);
    }

    private Date getPrevSessionLastTimestamp() {

        return getTimestamp(_sharedPrefs, PrevSessionLastTimestampKey);
    }

    private void updatePrevSessionResumeTimestamp(final Date ts) {

        updateTimestamp(_sharedPrefs.edit(), PrevSessionResumeTimestampKey, ts);
    }

    private Date getPrevSessionResumeTimestamp() {

        return getTimestamp(_sharedPrefs, PrevSessionResumeTimestampKey);
    }

    /**
     * Each change is applied at once. A null date removes the key, so getTimestamp then returns
     * null.
     */
    private static void updateTimestamp(SharedPreferences.Editor editor, final String key, final Date ts) {

        if (ts != null) {

            editor.putLong(key, ts.getTime());
        }
        else {

            editor.remove(key);
        }

        editor.apply();
    }

    private static Date getTimestamp(SharedPreferences prefs, final String key) {

        // contains() is checked first because the 0 default from getLong would otherwise read as a
        // real date at the epoch.
        if (prefs.contains(key)) {

            long ts = prefs.getLong(key, 0);

            return new Date(ts);
        }

        return null;
    }

    private void disposedGuard() {

        if (_disposed) {
            throw new AssertionError("EventTracker disposed!");
        }
    }

    private void sessionStartedGuard() {

        if (!_sessionStarted) {

            Log.w("Session not started!");
        }
    }

    /**
     * These flags live only in memory, so a new process starts unstarted and unpaused.
     */
    private boolean _paused;
    private boolean _disposed;
    private boolean _sessionStarted;
    private boolean _sessionFinished;
    /**
     * Null until the first resume. It is passed to the accumulator as the since time, and Event
     * falls back to its own timestamp when since is null.
     */
    private Date _lastResumeTimestamp;

    private EventsAccumulator _accumulator;

    private final SharedPreferences _sharedPrefs;

    /**
     * Folder name under the app's files dir where the accumulator and uploader keep events.
     */
    private final static String EventsDir = "/net.belnetec.events";

    private static final String kSessionStart   = "session_start";
    private static final String kSessionEnd     = "session_end";
    private static final String kSessionPause   = "session_pause";
    private static final String kSessionResume  = "session_resume";
    private static final String kItemPurchased  = "item_purchased";
    private static final String kInstall        = "install";

    // hardcoded uuids :(
    private static final String InstallSentKeyLegacy           = "c607f94f-43cf-459d-bf9c-77315f931ecc"; // OBSOLETE
    private static final String InstallSentKey                 = "net.belnetec.69e8f028-4326-4d7e-87fe-48319f9131eb";
    /**
     * Both timestamps are stored as milliseconds since the epoch, taken from Date.getTime().
     */
    private static final String PrevSessionLastTimestampKey    = "net.belnetec.9eb894fc-b5eb-4ff6-bb50-400bf3ff2072";
    private static final String PrevSessionResumeTimestampKey  = "net.belnetec.293836a8-5b90-4db8-8404-09ec6980ba5d";
}
