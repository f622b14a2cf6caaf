/*
 * Holds one analytics event as a JSON record, and keeps its id, name, timestamp, props, flags and
 * duration in fields as well. The create factories build new events: each gets a random UUID, the
 * current time, and device, session, app and player details. createFromJson rewraps a stored
 * record, and the caller supplies the flags. setDuration, addProps and prolongDurationTill write
 * into that same JSON object. The last two return an EventDiff that describes the change, and they
 * create one only when something actually changed. EventDiffApplyable sends diff entries back
 * through putProps and putValue.
 */
package net.belnetec.androidsdk.stats;

import java.util.Date;
import java.util.UUID;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.accounts.impl.DeviceCredentials;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.JsonHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.SdkUtils;
import net.belnetec.androidsdk.device.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class Event extends EventDiffApplyable {

    private final String _id;
    private final String _name;
    private final Date _timestamp;
    /**
     * Null until props are given. Once set, this same object is also stored under data in _json,
     * so the field and the record share it.
     */
    private JSONObject _props;
    /**
     * Kept only in memory and never written to _json, so a rewrapped event always starts unpaused.
     */
    private boolean _paused;
    /**
     * Bit 1 marks a timed event and bit 2 an urgent one. Flags are not stored in _json, which is
     * why createFromJson takes them as a parameter.
     */
    private int _flags;
    /**
     * Whole seconds, kept equal to the duration entry in _json by setDuration and putValue.
     */
    private int _duration;

    private JSONObject _json;

    private final int FlagTimed = 1;
    private final int FlagUrgent = 2;

    @Override
    public String id() {
        return _id;
    }

    public String name() { return _name; }

    public Date timestamp() {
        return _timestamp;
    }

    public boolean timed() {
       // For example, flags 3 makes both timed() and urgent() true, and flags 2 makes only
       // urgent() true.
       return (_flags & FlagTimed) != 0;
    }

    public boolean urgent() {
        return (_flags & FlagUrgent) != 0;
    }

    public boolean paused() {
        return _paused;
    }

    public int flags() { return _flags; }

    public void setPaused(final boolean paused) {
        _paused = paused;
    }

    public int duration() {
        return _duration;
    }

    /**
     * A negative value throws AssertionError before anything is written. Otherwise the field and
     * the JSON entry change together.
     */
    public void setDuration(final int duration) {

        if (duration < 0) {
            throw new AssertionError("event duration less than 0!");
        }

        try {

            _duration = duration;
            _json.put(EventFields.Duration, duration);

        } catch (JSONException e) {
            // never must fall here!
            throw new AssertionError(e);
        }
    }

    /**
     * Returns diff unchanged when props are null or empty, when putProps reports nothing appended,
     * or when a JSONException is logged. Otherwise it creates the diff if needed and records only
     * the appended props in it.
     */
    public EventDiff addProps(JSONObject props, EventDiff diff) {

        try {

            if (props != null && props.length() > 0) {

                final JSONObject appendedProps = putProps(props);
                if (appendedProps.length() > 0) {

                    if (diff == null) {
                        diff = EventDiff.create(id());
                    }

                    diff.putProps(appendedProps);

                    return diff;
                }
            }

        } catch (JSONException e) {
            Log.e("Can't append props to event " + _id, e);
        }

        return diff;
    }

    /**
     * Adds the whole seconds from sinceTime to tillTime onto the duration. sinceTime falls back to
     * the event timestamp when it is null or not later than that timestamp, so time before the
     * event never counts. Example: the event starts at 10:00:00, since is 10:05:00, till is
     * 10:05:30 and the duration is 40. Then delta is 30, the duration becomes 70, and the diff
     * gets 70.
     */
    public EventDiff prolongDurationTill(final Date tillTime, Date sinceTime, EventDiff diff) {

        if (tillTime == null) {
            throw new AssertionError("tillTime is null!");
        }

        if (sinceTime == null || !_timestamp.before(sinceTime)) {
            sinceTime = _timestamp;
        }

        // Integer division truncates, so 1999 ms counts as 1 second and an interval under a second
        // changes nothing.
        long delta = (tillTime.getTime() - sinceTime.getTime()) / 1000; // convert into seconds

        Log.fv("Time interval %d", delta);

        if (delta > 0) {
            setDuration((int) (_duration + delta)); // not loosing precision, because delta doesn't use milliseconds

            Log.fv("Set event '%s' [%s] duration: %d [+%d]", _name, _id, _duration, delta);

            if (diff == null) {
                diff = EventDiff.create(id());
            }

            // The diff holds the new total, not the increment, so applying it sets the duration
            // rather than adding to it again.
            diff.addValue(EventFields.Duration, duration());
        }
        else if (delta < 0) {

            Log.fw(
                    "[since=%s] > [till=%s]",
                    DateHelper.stringFromDate(sinceTime),
                    DateHelper.stringFromDate(tillTime)
            );
        }

        return diff;
    }

    /**
     * Returns the live record, so changes a caller makes to it change this event.
     */
    public JSONObject toJson() {

        return _json;
    }

    @Override
    public String toString() {

        return _json.toString();
    }

    /**
     * The three factories differ only in flags: none for a plain event, bit 2 for urgent and bit 1
     * for timed. Each needs a non-null name.
     */
    public static Event create(String name, JSONObject props) {

        return new Event(name, false, false, props);
    }

    public static Event createUrgent(String name, JSONObject props) {

        return new Event(name, false, true, props);
    }

    public static Event createTimed(String name, JSONObject props) {

        return new Event(name, true, false, props);
    }

    /**
     * Returns null for null json. It also returns null, after logging, when getString fails on a
     * missing id, event name or ts. An empty id still throws AssertionError, because only
     * JSONException is caught.
     */
    public static Event createFromJson(JSONObject json, int flags) {

        if (json != null) {

            try {

                return new Event(json, flags);

            } catch (JSONException e) {
                Log.e("Error while creating event from json: " + json, e);
            }
        }

        return null;
    }


    /**
     * On the first props, the given object itself becomes _props and is returned whole, so
     * everything counts as appended. Later calls return the result of SdkUtils.copyJsonWithDiff,
     * which addProps treats as the appended part. Null or empty input returns an empty object.
     */
    @Override
    protected JSONObject putProps(JSONObject props) throws JSONException {

        if (props != null && props.length() > 0) {

            if (_props == null) {

                _props = props;
                _json.put(EventFields.Props, _props);

                return _props;
            }
            else {

                return SdkUtils.copyJsonWithDiff(props, _props);
            }
        }

        return new JSONObject();
    }

    @Override
    protected void putValue(String key, Object value) throws JSONException {

        _json.put(key, value);
        // A duration applied from a journal diff reaches the field too, so prolonging adds to it.
        _duration = _json.optInt(EventFields.Duration, _duration);
    }

    /**
     * Reads device credentials, the main account, the session and the app details at creation
     * time, so the record captures the values current when the event is made.
     */
    private Event(final String name, final boolean timed, final boolean urgent, final JSONObject props) {

        if (name == null) {
            throw new AssertionError("event name is null!");
        }

        _timestamp = new Date();
        _id = UUID.randomUUID().toString();
        _name = name;
        _paused = false;
        _props = props;

        if (timed) { _flags |= FlagTimed; }
        if (urgent) { _flags |= FlagUrgent; }

        _json = new JSONObject();

        try {

            UUID deviceId = DeviceCredentials.instance().getDeviceId();
            UUID playerId = SdkMain.getAccountManager().getMainAccount().getId();
            DeviceInfo deviceInfo = ClientConfig.getDeviceInfo();

            _json.put(EventFields.Id, _id);
            _json.put(EventFields.Name, name);
            _json.put(EventFields.Timestamp, DateHelper.stringFromDate(_timestamp));
            // A missing device id is written as an empty string rather than leaving the key out.
            // The player id below is handled the same way.
            _json.put(EventFields.DeviceId, deviceId != null ? deviceId.toString() : "");
            _json.put(EventFields.SessionId, ClientConfig.getSessionId());
            _json.put(EventFields.AppVersion, ClientConfig.getAppVersion());
            _json.put(EventFields.AppBuild, ClientConfig.getAppBuildString());
            _json.put(EventFields.Platform, SdkMain.getPlatform());
            _json.put(EventFields.DeviceLanguage, deviceInfo.getLanguage());
            _json.put(EventFields.DeviceCountry, deviceInfo.getCountry());
            _json.put(EventFields.DeviceModel, deviceInfo.getModel());
            _json.put(EventFields.DeviceOS, deviceInfo.getOS());
            _json.put(EventFields.UserId, playerId != null ? playerId.toString() : "");

            if (_props != null) {

                _json.put(EventFields.Props, _props);
            }

        } catch (JSONException e) {

            // never must fall here!
            throw new AssertionError(e);
        }
    }

    /**
     * Wraps the given json itself, so later changes are written back into it. Paused always starts
     * false. The stored duration is kept, and missing props stay null until putProps adds them.
     */
    private Event(JSONObject json, int flags) throws JSONException {

        _json = json;
        _id = json.getString(EventFields.Id);
        _name = json.getString(EventFields.Name);
        _timestamp = DateHelper.dateFromString(json.getString(EventFields.Timestamp));
        _props = JsonHelper.optJsonObject(json, EventFields.Props, null);
        // A record without duration starts at 0 seconds.
        _duration = json.optInt(EventFields.Duration, 0);
        _paused = false;
        _flags = flags;

        // These checks throw AssertionError, which createFromJson does not catch, unlike the
        // JSONException that getString throws for a missing key.
        if (id() == null || id().length() == 0) {
            throw new AssertionError("Event id is null!");
        }

        if (name() == null) {
            throw new AssertionError("Event name is null!");
        }

        if (timestamp() == null) {
            throw new AssertionError("Event timestamp is nil!");
        }
    }
}
