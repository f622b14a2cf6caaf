package net.belnetec.androidsdk.users;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a user's JSON into the User instance that the caller keeps.
 */
public interface UserProvider {
    User getUser(JSONObject json) throws JSONException;
}
