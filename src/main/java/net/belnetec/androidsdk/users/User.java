/*
 * Read-only user data: id, avatar URL, avatar timestamp and JSON form.
 */
package net.belnetec.androidsdk.users;

import java.util.Date;

import org.json.JSONObject;

public interface User 
{
	String getId();
	String getAvatarUrl();
	Date getAvatarTimestamp();
	JSONObject toJson();
}
