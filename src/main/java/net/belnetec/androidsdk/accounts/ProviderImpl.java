/*
 * Provider that holds a single name, read from and written to JSON under the "provider" key.
 */
package net.belnetec.androidsdk.accounts;

import net.belnetec.androidsdk.common.JsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderImpl implements Provider {
    private String mName;

    private static final String kName = "provider";
    private static final String kProviders = "providers";

    public ProviderImpl(final String name) {
        mName = name;
    }

    public ProviderImpl(final JSONObject json) {
        mName = JsonHelper.optString(json, kName, "");
    }

    /**
     * Reads the "providers" array of an account JSON in order, and returns null rather than an
     * empty array when the key is absent or not an array.
     */
    public static Provider[] ParseArray(JSONObject json) {
        JSONArray arr = json.optJSONArray(kProviders);
        if (arr == null)
            return null;

        int count = arr.length();
        Provider[] providers = new Provider[count];
        for (int i = 0; i < count; i++) {
            JSONObject p = arr.optJSONObject(i);
            // Elements may be plain strings or objects: ["google", {"provider":"facebook"}] yields
            // the names google and facebook.
            if (p == null) {
                // Non-object elements are taken through optString, so a number 5 becomes the name
                // "5".
                providers[i] = new ProviderImpl(arr.optString(i));
            } else
                providers[i] = new ProviderImpl(p);
        }

        return providers;
    }

    @Override
    public String getName() {
        return mName;
    }

    /**
     * Convert provider to json object.
     *
     * @return Json representation of the provider.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(kName, mName);
            return json;
        } catch (JSONException e) {
            // JSONException is rethrown unchecked, so toJson declares no checked exception.
            throw new RuntimeException(e);
        }
    }
}
