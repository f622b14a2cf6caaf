/*
 * Records the changes to one event as a JSON object keyed by event field names, and it always
 * holds the event id. addValue replaces earlier values, props merge through putProps, and iterate
 * replays every entry, so applyDiff on an event or on another diff can repeat the changes. toJson
 * hands out the live object for storage, and createFromJson rebuilds a diff from it by reference.
 */
package net.belnetec.androidsdk.stats;

import java.util.Iterator;

import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDiff extends EventDiffApplyable {

    @Override
    public String id() {
        return _id;
    }

    /**
     * Goes through applyValue, so an id key must equal this diff's id and a data key must hold a
     * JSONObject. Returns this so calls can be chained.
     */
    public EventDiff addValue(String key, Object value) {

        applyValue(key, value);

        return this;
    }

    /**
     * The id entry is replayed too, and applyValue only checks it against the target's id.
     */
    public void iterate(KeyValueIterationHandler handler) {

        Iterator<?> keys = _json.keys();
        while( keys.hasNext() ){

            String k = (String) keys.next();

            try {

                handler.iteration(k, _json.get(k));

            } catch (JSONException e) {
                // never must fall here!
                throw new AssertionError(e);
            }
        }
    }

    public JSONObject toJson() {

        return _json;
    }

    public static EventDiff create(String eventId) {

        return new EventDiff(eventId);
    }

    /**
     * Returns null after logging when the JSON has no id. A null argument throws AssertionError
     * instead, because that is not caught here.
     */
    public static EventDiff createFromJson(JSONObject json) {

        try {

            return new EventDiff(json);

        } catch (JSONException e) {

            Log.e("Error while creating event diff from json: " + json, e);
        }

        return null;
    }

    private JSONObject _json;
    private String _id;

    private EventDiff(String eventId) {

        if (eventId == null) {
            throw new AssertionError("event diff id is null!");
        }

        _id = eventId;

        try {

            _json = new JSONObject();
            _json.put(EventFields.Id, eventId);

        } catch (JSONException e) {
            // never must fall here!
            throw new AssertionError(e);
        }
    }

    private EventDiff(JSONObject json) throws JSONException {

        if (json == null) {
            throw new AssertionError("json is null!");
        }

        _json = json;
        _id = json.getString(EventFields.Id);

        if (_id == null) {
            throw new AssertionError("event diff id is null!");
        }
    }

    @Override
    protected void putValue(final String key, final Object value) throws JSONException {

        _json.put(key, value);
    }

    /**
     * First props are stored by reference and null is returned. Otherwise the result of
     * copyJsonWithDiff is returned, or an empty object for null or empty input. applyValue and
     * Event.addProps both ignore this result.
     */
    @Override
    protected JSONObject putProps(JSONObject props) throws JSONException {

        JSONObject appendedProps = null;

        if (props != null && props.length() > 0) {

            JSONObject existingProps = _json.optJSONObject(EventFields.Props);

            if (existingProps == null) {

                _json.put(EventFields.Props, props);
            }
            else {

                appendedProps = SdkUtils.copyJsonWithDiff(props, existingProps);
            }
        }
        else {

            appendedProps = new JSONObject();
        }

        return appendedProps;
    }
}
