/*
 * Shared base for events and diffs that routes each key-value change by field. An id is only
 * checked against id(), data is merged as props through putProps, and any other key goes to
 * putValue, which the subclass implements.
 */
package net.belnetec.androidsdk.stats;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EventDiffApplyable {

    public abstract String id();

    /**
     * Replays each entry of other onto this object, in the order its keys() yields them. A null
     * diff is ignored.
     */
    public void applyDiff(EventDiff other) {

        if (other != null) {

            other.iterate(new KeyValueIterationHandler() {

                @Override
                public void iteration(String key, Object value) {

                    applyValue(key, value);
                }
            });
        }
    }

    public void applyValue(final String key, final Object value) {

        try {

            if (key.equals(EventFields.Id)) {

                if (!id().equals(value)) {
                    throw new AssertionError("Mismatch event id: " + id() + " != " + value);
                }
            }
            else if (key.equals(EventFields.Props)) {  // append props to the previous

                // This is an exact class check, so a JSONObject subclass or a string holding JSON
                // throws AssertionError, and a null value throws NullPointerException.
                if (value.getClass() != JSONObject.class) {
                    throw new AssertionError("Field 'data' is not a json dictionary!");
                }

                putProps((JSONObject) value);
            }
            else {

                putValue(key, value);
            }

        } catch (JSONException e) {
            // never must happen!
            throw new AssertionError(e);
        }
    }

    protected abstract JSONObject putProps(JSONObject props) throws JSONException;
    protected abstract void putValue(String key, Object value) throws JSONException;
}
