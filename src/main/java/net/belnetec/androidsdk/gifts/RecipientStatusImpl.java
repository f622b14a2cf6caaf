/*
 * Parses one recipient eligibility entry from the server: player_id and is_eligible are required,
 * and the cooldown fields are read only as optional extras.
 */
package net.belnetec.androidsdk.gifts;

import java.util.Date;

import net.belnetec.androidsdk.common.DateHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RecipientStatusImpl implements RecipientStatus {
	public RecipientStatusImpl(final JSONObject json) throws JSONException {
		if (json == null || json.length() == 0) {
			throw new JSONException("Empty JSON received");
		}
		mUserId = json.getString("player_id");
		mIsAvailable = json.getBoolean("is_eligible");
		// An eligible recipient always has cooldown 0; otherwise cooldown_sec is used, or -1 when
		// absent.
		mCooldown = mIsAvailable ? 0 : json.optInt("cooldown_sec", -1);
		mCooldownEndingDate = optDate(json, "cooldown_at");
	}

	@Override
	public String getUserId() {
		return mUserId;
	}

	@Override
	public boolean isAvailable() {
		return mIsAvailable;
	}

	@Override
	public int getCooldown() {
		return mCooldown;
	}

	@Override
	public Date getCooldownEndingDate() {
		return mCooldownEndingDate;
	}

	public boolean hasCooldownEndingDate() {
		return mCooldownEndingDate != null;
	}

	private Date optDate(final JSONObject json, final String name) {
		// Missing keys give an empty string and a JSON null can come back as the text "null"; both
		// mean no date.
		final String dateStr = json.optString(name);
		return dateStr != null && dateStr.length() > 0 && !"null".equals(dateStr) ? DateHelper
				.dateFromString(dateStr) : null;
	}

	String mUserId;
	boolean mIsAvailable;
	int mCooldown;
	Date mCooldownEndingDate;
}
