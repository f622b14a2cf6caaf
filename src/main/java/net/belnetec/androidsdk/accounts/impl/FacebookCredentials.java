package net.belnetec.androidsdk.accounts.impl;

import java.io.IOException;
import java.util.UUID;

import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookCredentials implements Credentials {
	
	public FacebookCredentials(String fbToken) {
		_token = fbToken;
	}
	
	/**
	 * Returns true is credentials is valid and can be sent to server for authentication
	 * @return is valid
	 */
	@Override
	public boolean isValid() {
		return _token != null;
	}
	
	/**
	 * Sets up Facebook credentials to be send to server for authentication
	 * @param json object to add credentials
	 */
	public void setupCredentialsInRequestParams(JSONObject jsonMain) {
		try {
			jsonMain.put("facebook_token", _token);
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}
	
	@Override
	public void obtainCredentials(UUID playerId) throws ServerSideException, IOException {
		if (_token == null) {
			throw new ServerSideException("No facebook token", -1);
		}
	}
	
	/**
	 * Invalidates any stored credentials. Returns to initial state.
	 */
	@Override
	public void invalidate() {
		_token = null;
	}
	
	String _token;
}
