/*
 * Credentials backed by a link token. They count as valid while the token is non-null, and they
 * write it into request JSON under "link_token". After invalidate, obtainCredentials throws a
 * ServerSideException with code -1. No request is made; the token given to the constructor is used
 * as-is.
 */
package net.belnetec.androidsdk.accounts.impl;

import java.io.IOException;
import java.util.UUID;

import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkTokenCredentials implements Credentials {
    String _token;

    public LinkTokenCredentials(String linkToken) {
        _token = linkToken;
    }

    @Override
    public boolean isValid() {
        return _token != null;
    }

    @Override
    public void setupCredentialsInRequestParams(JSONObject params) {
        try {
            // org.json's put throws only for a null key or a non-finite number, so a fixed key
            // with a String value cannot reach the catch.
            params.put("link_token", _token);
        } catch (JSONException e) {
            // Not possible
            throw new AssertionError(e);
        }
    }

    @Override
    public void obtainCredentials(UUID playerId) throws ServerSideException, IOException {
        // Tests the field directly, which is the same condition as isValid.
        if (_token == null)
            throw new ServerSideException("No link token token", -1);
    }

    @Override
    public void invalidate() {
        _token = null;
    }
}
