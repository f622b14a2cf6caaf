/*
 * Holds a user's id, avatar URL and avatar timestamp, built from values or parsed from JSON.
 * toJson always writes the id under "player_id", and the JSON constructor reads that key first, so
 * the output can be parsed back. equals compares the three fields through the User getters, so it
 * matches any User with equal data, including cache holders.
 */
package net.belnetec.androidsdk.users;

import java.util.Date;

import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class UserImpl implements User
{
	private static final String kAvatarUrl = "avatar_url";
	private static final String kStoredUid = "uid";
	private static final String kPlayerId = "player_id";
	private static final String kAvatarTimestamp = "avatar_updated_at";

	private String mId;
	private String mAvatarUrl;
	private Date mAvatarTimestamp;
	
	@Override
	public String getId() {
		return mId;
	}
	@Override
	public String getAvatarUrl() {
		return mAvatarUrl;
	}
	@Override
	public Date getAvatarTimestamp() {
		return mAvatarTimestamp;
	}

	public UserImpl(String userId, String avatarUrl, Date avatarTimestamp)
	{
		mId = userId;
		mAvatarUrl = avatarUrl;
		mAvatarTimestamp = avatarTimestamp;
	}
	
	public UserImpl(JSONObject json) throws JSONException
	{
		if (json==null || json.length()==0) {
			throw new JSONException("Empty JSON received");
		}
		// Prefers "player_id" and falls back to "uid"; getString throws JSONException if the
		// chosen key is absent.
		mId = json.getString(json.has(kPlayerId) ? kPlayerId : kStoredUid);
		// A missing URL becomes an empty string, not null.
		mAvatarUrl = JsonHelper.optString(json, kAvatarUrl, "");
		// optString passes an empty string to DateHelper when the key is absent.
		mAvatarTimestamp = DateHelper.dateFromString(json.optString(kAvatarTimestamp));
	}

	@Override
	public JSONObject toJson()
	{
		JSONObject result = new JSONObject();
		try 
		{
			result.put(kPlayerId, mId);
			result.put(kAvatarUrl, mAvatarUrl);
			result.put(kAvatarTimestamp, DateHelper.stringFromDate(mAvatarTimestamp));
		} 
		catch (JSONException e) 
		{
			// The checked exception is rethrown unchecked, so toJson declares no exception.
			throw new RuntimeException(e);
		}
		return result;
	}
	
	@Override
	public boolean equals(Object other) {
		if(other == this) return true;
		if(other == null) return false;
		// Reads the other side through getters, so any User implementation can compare equal.
		if(other instanceof User) {
			User u = (User)other;
			return EqualsHelper.equals(getId(), u.getId()) &&
					EqualsHelper.equals(getAvatarUrl(), u.getAvatarUrl()) &&
					EqualsHelper.equals(getAvatarTimestamp(), u.getAvatarTimestamp());
		}
		return false;
	}
	
	@Override
	public String toString() {
		return toJson().toString();
	}
}
