/*
 * Turns a raw parameter string of name=value pieces, separated by '|', into fields of the
 * authentication request. Validity means only that the string is non-null. obtainCredentials does
 * no network work and throws ServerSideException only when the string is null.
 */
package net.belnetec.androidsdk.accounts.impl;

import java.io.IOException;
import java.util.UUID;
import java.util.regex.Pattern;

import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONException;
import org.json.JSONObject;

public class OauthCredentials implements Credentials {
	public OauthCredentials(String oauthParams) {
		_par = oauthParams;
	}
	
	@Override
	public boolean isValid() {
		return _par != null;
	}
	
	/**
	 * Sets up oauth credentials to be send to server for authentication
	 * @param json object to add credentials
	 */
	@Override
	public void setupCredentialsInRequestParams(JSONObject req) {
		Log.v("Oauth setup");
		try {
			// split takes a regex, and a bare '|' would split at every position, so it is quoted.
			// Example: "a=1|b=2|c" adds a="1" and b="2", and skips "c" because it has no value
			// part. For "d=x=y" only "x" is stored under d.
			String [] pars = _par.split(Pattern.quote("|"));
			for (int i=0; i<pars.length; ++i) {
				String [] pair = pars[i].split(Pattern.quote("="));

				if (pair.length > 1) {
					req.put(pair[0], pair[1]);
					Log.v("Added link par: " + pair[0]);
				}
			}

		} catch (JSONException e) {
			// Pairs added before the failure stay in the request; the error is only printed.
			e.printStackTrace();
		}
	}
	
	@Override
	public void obtainCredentials(UUID playerId) throws ServerSideException, IOException {
		if (!isValid()) {
			throw new ServerSideException("No oauth par", 0);
		}
	}
	
	@Override
	public void invalidate() {
		_par = null;
	}
	
	private String _par;
}
