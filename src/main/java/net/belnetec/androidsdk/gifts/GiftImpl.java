/*
 * Builds a gift record from one server JSON object. The id and bundle_id keys are required, while
 * created_at, payload and sender are optional, and the sender JSON is turned into a User by the
 * supplied UserProvider.
 */
package net.belnetec.androidsdk.gifts;

import java.util.Date;

import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.users.User;
import net.belnetec.androidsdk.users.UserProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftImpl implements Gift {
	public GiftImpl(final JSONObject json, final UserProvider userProvider)
			throws JSONException {
		// Null or key-less input fails up front with a JSONException rather than on the first
		// missing key.
		if (json == null || json.length() == 0) {
			throw new JSONException("Empty JSON received");
		}
		mId = json.getString("id");
		mBundleId = json.getString("bundle_id");
		mSendingTime = DateHelper.dateFromString(json
				.optString("created_at"));
		mPayload = json.optString("payload");

		// optJSONObject gives null when sender is absent, the provider decides what that maps to,
		// and checkSender reports whether a sender resulted.
		mSender = userProvider.getUser(json.optJSONObject("sender"));
	}

	private String mId;
	private String mBundleId;
	private Date mSendingTime;
	private String mPayload;
	private User mSender;

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getBundleId() {
		return mBundleId;
	}

	@Override
	public Date getSendingTime() {
		return mSendingTime;
	}

	@Override
	public String getPayload() {
		return mPayload;
	}

	@Override
	public boolean checkSender() {
		return mSender != null;
	}

	@Override
	public User getSender() {
		return mSender;
	}

}
