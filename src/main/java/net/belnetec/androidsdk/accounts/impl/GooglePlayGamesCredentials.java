package net.belnetec.androidsdk.accounts.impl;

import java.io.IOException;
import java.util.UUID;

import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayGamesCredentials implements Credentials {
    
    public GooglePlayGamesCredentials(String token) {
        _accessToken = token;
    }
    
    /**
     * Returns true is credentials is valid and can be sent to server for authentication
     * @return is valid
     */
    @Override
    public boolean isValid() {
        return _accessToken != null;
    }
    
    /**
     * Sets up Google credentials to be send to server for authentication
     * @param json object to add credentials
     */
    public void setupCredentialsInRequestParams(JSONObject jsonMain) {
        try {
            jsonMain.put("google_play_games_token", _accessToken);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
    
    @Override
    public void obtainCredentials(UUID playerId) throws ServerSideException, IOException {
        if (!isValid()) {
            throw new ServerSideException("No google play games access token", -1);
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
}
