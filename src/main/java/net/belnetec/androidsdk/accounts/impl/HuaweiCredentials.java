/*
 * Carries a Huawei auth code into an authentication request under the "huawei_token" field.
 * Validity means only that the code is non-null. obtainCredentials makes no request and throws
 * ServerSideException only when the code is missing. invalidate clears the code, so every later
 * check fails.
 */
package net.belnetec.androidsdk.accounts.impl;

import java.io.IOException;
import java.util.UUID;

import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONException;
import org.json.JSONObject;

public class HuaweiCredentials implements Credentials {
    public HuaweiCredentials(String authCode) {
        _authCode = authCode;
    }
    
    @Override
    public boolean isValid() {
        return _authCode != null;
    }
    
    @Override
    public void setupCredentialsInRequestParams(JSONObject req) {
        try {
            req.put("huawei_token", _authCode);
        } catch (JSONException e) {
            // A JSON error is only printed, so the caller goes on with the request unchanged.
            e.printStackTrace();
        }
    }
    
    @Override
    public void obtainCredentials(UUID playerId) throws ServerSideException, IOException {
        if (!isValid()) {
            throw new ServerSideException("No huawei auth code", 0);
        }
    }
    
    @Override
    public void invalidate() {
        _authCode = null;
    }
    
    private String _authCode;
}
