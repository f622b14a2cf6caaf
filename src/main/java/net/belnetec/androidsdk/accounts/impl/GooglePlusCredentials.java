package net.belnetec.androidsdk.accounts.impl;

import java.io.IOException;
import java.util.UUID;

import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusCredentials implements Credentials {
    public GooglePlusCredentials(String accessToken, String idToken) {
        _accessToken = accessToken;
        _idToken = idToken;
    }
    
    @Override
    public boolean isValid() {
        return _accessToken != null;
    }
    
    /**
     * Sets up Google Plus credentials to be send to server for authentication
     * @param json object to add credentials
     */
    public void setupCredentialsInRequestParams(JSONObject jsonMain) {
        try {
            jsonMain.put("google_plus_token", _accessToken);
            jsonMain.put("google_plus_data", _idToken);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
    
    @Override
    public void obtainCredentials(UUID playerId) throws ServerSideException, IOException {
        if (!isValid()) {
            throw new ServerSideException("No google plus access token", -1);
        }
    }
    
    /**
     * Invalidates any stored credentials. Returns to initial state.
     */
    @Override
    public void invalidate() {
        _accessToken = null;
    }
    
    private String _accessToken;
    private String _idToken;
}
