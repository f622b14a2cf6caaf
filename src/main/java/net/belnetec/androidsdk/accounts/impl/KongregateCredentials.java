package net.belnetec.androidsdk.accounts.impl;

import java.io.IOException;
import java.util.UUID;

import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONException;
import org.json.JSONObject;

public class KongregateCredentials implements Credentials {
	
	public KongregateCredentials(String id, String token) {
		_userId = id;
		_token = token;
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
	 * Sets up Kongregate credentials to be send to server for authentication
	 * @param json object to add credentials
	 */
	public void setupCredentialsInRequestParams(JSONObject jsonMain) {
		try {
			jsonMain.put("kongregate_data", _userId);
			jsonMain.put("kongregate_token", _token);
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}
	
	@Override
	public void obtainCredentials(UUID playerId) throws ServerSideException, IOException {
		if (_token == null) {
			throw new ServerSideException("No Kongregate token", -1);
		}
	}
	
	/**
	 * Invalidates any stored credentials. Returns to initial state.
	 */
	@Override
	public void invalidate() {
		_token = null;
	}
	
	String _userId;
	String _token;
}
