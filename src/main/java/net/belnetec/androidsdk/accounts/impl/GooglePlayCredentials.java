/*
 * Credentials backed by a Google Play token. They count as valid while the token is non-null, and
 * they write it into request JSON under "google_play_token". After invalidate clears the token,
 * obtainCredentials fails with a ServerSideException carrying code 0. obtainCredentials makes no
 * request; it only checks that a token is present.
 */
package net.belnetec.androidsdk.accounts.impl;

import java.io.IOException;
import java.util.UUID;

import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayCredentials implements Credentials {
    private String _token;

    public GooglePlayCredentials(String token) {
        _token = token;
    }

    @Override
    public boolean isValid() {
        return _token != null;
    }

    @Override
    public void setupCredentialsInRequestParams(JSONObject params) {
        try {
            params.put("google_play_token", _token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void obtainCredentials(UUID playerId) throws ServerSideException, IOException {
        if (!isValid())
            throw new ServerSideException("No google play token", 0);
    }

    @Override
    public void invalidate() {
        _token = null;
    }
}
