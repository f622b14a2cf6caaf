package net.belnetec.androidsdk.accounts.impl;

import java.io.IOException;
import java.util.UUID;

import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleCredentials implements Credentials {
	public GoogleCredentials(String idToken) {
		_token = idToken;
	}
	
	@Override
	public boolean isValid() {
		return _token != null;
	}
	
	/**
	 * Sets up Google credentials to be send to server for authentication
	 * @param json object to add credentials
	 */
	@Override
	public void setupCredentialsInRequestParams(JSONObject req) {
		try {
			req.put("google_token", _token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void obtainCredentials(UUID playerId) throws ServerSideException, IOException {
		if (!isValid()) {
			throw new ServerSideException("No google token", 0);
		}
	}
	
	/**
	 * Invalidates any stored credentials. Returns to initial state.
	 */
	@Override
	public void invalidate() {
		_token = null;
	}
	
	private String _token;

}
