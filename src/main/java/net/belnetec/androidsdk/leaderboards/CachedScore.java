/*
 * Holds one score submission kept for later upload: points, target leaderboard ids, optional
 * period, date and account. toJson and fromJson convert it to and from a JSON object using the key
 * constants at the bottom, so the two must stay in step for a stored score to read back.
 */
package net.belnetec.androidsdk.leaderboards;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.JsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CachedScore {
	private float mPoints;
	private Date mDate;
	private String[] mLeaderboardIds;
	private int mPeriod;
	private UUID mAccountId;

	public CachedScore(final float points, final List<String> leaderboards,
			final int period, final Date date, final UUID account) {
		mPoints = points;
		mDate = date;
		mPeriod = period;
		// The list is copied into a new array, so later changes to the caller's list do not affect
		// this score; a null list throws.
		mLeaderboardIds = new String[leaderboards.size()];
		mLeaderboardIds = leaderboards.toArray(mLeaderboardIds);
		mAccountId = account;
	}

	public float getPoints() {
		return mPoints;
	}

	public Date getDate() {
		return mDate;
	}

	public String[] getLeaderboardIds() {
		return mLeaderboardIds;
	}

	public int getPeriod() {
		return mPeriod;
	}

	public UUID getAccountId() {
		return mAccountId;
	}

	public JSONObject toJson() {
		final JSONObject result = new JSONObject();
		JSONArray jsonLeaderboards = new JSONArray();
		try {
			for (final String leaderboard : mLeaderboardIds) {
				jsonLeaderboards.put(leaderboard);
			}
			result.put(kScore, mPoints);
			result.put(kLeaderboards, jsonLeaderboards);
			result.put(kDate, DateHelper.stringFromDate(mDate));
			// A period of -1 means none and is left out, matching the -1 default that fromJson
			// uses.
			if (mPeriod != -1) {
				result.put(kPeriod, mPeriod);
			}
			result.put(kAccount, mAccountId);
		} catch (JSONException e) {

		}
		return result;
	}

	public static CachedScore fromJson(final JSONObject json)
			throws ParseException, JSONException {
		// -1 marks a missing score: when score is absent or equals -1, points must exist and is
		// read as a long, e.g. {"points": 42} gives 42.0.
		float score = (float) json.optDouble(kScore, -1);
		if (score == -1) {
			score = json.getLong(kPoints);
		}
		Date date = DateHelper.dateFromString(json.getString(kDate));
		List<String> leaderboards = new ArrayList<String>();
		JSONArray jsonLeaderboards = json.optJSONArray(kLeaderboards);
		// A leaderboards array wins; without it a single leaderboard string is required and
		// becomes a one-element list.
		if (jsonLeaderboards != null) {
			final int count = jsonLeaderboards.length();
			for (int i = 0; i < count; ++i) {
				leaderboards.add(jsonLeaderboards.get(i).toString());
			}
		} else {
			leaderboards.add(json.getString(kLeaderboard));
		}
		int period = json.optInt(kPeriod, -1);
		// Account is optional and null when absent.
		UUID accountId = JsonHelper.optUuid(json, kAccount, null);
		return new CachedScore(score, leaderboards, period, date, accountId);
	}

	private static final String kScore = "score";
	private static final String kLeaderboards = "leaderboards";
	private static final String kLeaderboard = "leaderboard";
	private static final String kPeriod = "period";
	private static final String kDate = "date";
	private static final String kAccount = "account";

	private static final String kPoints = "points";
}
