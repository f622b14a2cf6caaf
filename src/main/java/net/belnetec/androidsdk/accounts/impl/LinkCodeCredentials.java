package net.belnetec.androidsdk.accounts.impl;

import java.io.IOException;
import java.util.UUID;

import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkCodeCredentials implements Credentials {
	
	public LinkCodeCredentials(String code) {
		_code = code;
	}
	
	/**
	 * Returns true is credentials is valid and can be sent to server for authentication
	 * @return is valid
	 */
	@Override
	public boolean isValid() {
		return _code != null;
	}
	
	/**
	 * Sets up link code credentials to be send to server for authentication
	 * @param json object to add credentials
	 */
	public void setupCredentialsInRequestParams(JSONObject jsonMain) {
		try {
			jsonMain.put("link_code", _code);
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}
	
	@Override
	public void obtainCredentials(UUID playerId) throws ServerSideException, IOException {
		if (_code == null) {
			throw new ServerSideException("No link code", -1);
		}
	}
	
	/**
	 * Invalidates any stored credentials. Returns to initial state.
	 */
	@Override
	public void invalidate() {
		_code = null;
	}
	
	String _code;
}
