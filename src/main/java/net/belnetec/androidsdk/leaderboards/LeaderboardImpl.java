/*
 * Represents one leaderboard described by server JSON and runs its rank and score queries.
 * fromJson builds the instance and fills every descriptive field, since the constructor only
 * stores the two user providers. Rank queries parse their Score with the local user provider and
 * store it in mPlayerRank. Score-list queries use the general provider and store the list in
 * mCachedPoints, which the getters then return. Query parameters use negative values to mean
 * "leave out", and every request checks mDisposed through isCancelled.
 */
package net.belnetec.androidsdk.leaderboards;

import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.AsyncRequest;
import net.belnetec.androidsdk.common.AsyncRequestArray;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.QueryLogger;
import net.belnetec.androidsdk.users.UserProvider;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardImpl implements Leaderboard {

	/**
	 * Only the providers are set here; use fromJson to get an instance with its fields filled.
	 */
	public LeaderboardImpl(final UserProvider userProvider,
			final UserProvider localUserProvider) {
		mUserProvider = userProvider;
		mLocalUserProvider = localUserProvider;
	}

	/**
	 * Sets the flag read by isCancelled in every rank and score request of this board.
	 */
	public void dispose() {
		mDisposed = true;
	}

	@Override
	public String getIdentifier() {
		return mId;
	}

	@Override
	public String getTitle() {
		return mTitle;
	}

	@Override
	public TimeScope getScope() {
		return mScope;
	}

	@Override
	public Date getStartDate() {
		return mStartDate;
	}

	@Override
	public int getCurrentPeriod() {
		return mCurrentPeriod;
	}

	@Override
	public Date getCurrentPeriodEnd() {
		return mCurrentPeriodEnd;
	}

	@Override
	public int getCurrentPeriodRemainingTime() {
		// Value of current_period_ends_on_sec, or -1 when the server did not send it.
		return mCurrentPeriodRemainingTime;
	}

	@Override
	public SortOrder getSortOrder() {
		return mSortOrder;
	}

	@Override
	public boolean getFriendsOnly() {
		return mFriendsOnly;
	}

	@Override
	public int getSafeTime() {
		return mSafeTime;
	}

	@Override
	public TimeZone getTimeZone() {
		return mTimeZone;
	}

	public JSONObject getJson() {
		return mJson;
	}

	@Override
	public void queryPlayerRank(final int period, final UUID accountId,
			final RankListener callback) {
		// Stage -1 routes a plain rank query through the shared path without a competition_stage
		// parameter.
		queryPlayerRankImpl(period, -1, SdkInternal.getAccount(accountId),
				callback);
	}

	@Override
	public void queryCompetitionPlayerRank(final int stage, final int period,
			final UUID accountId, final RankListener callback) {
		queryPlayerRankImpl(period, stage, SdkInternal.getAccount(accountId),
				callback);
	}

	/**
	 * Example: period 3 with stage -1 sends only period=3; period -1 with stage 0 sends only
	 * competition_stage=0.
	 */
	private void queryPlayerRankImpl(final int period, final int stage,
			final AccountImpl account, final RankListener callback) {
		final LeaderboardImpl board = this;
		final QueryLogger logger = new QueryLogger("Query player rank from '"
				+ mId + "'");
		final List<NameValuePair> params = new LinkedList<NameValuePair>();
		if (period >= 0) {
			params.add(new BasicNameValuePair("period", Integer
					.toString(period)));
		}
		if (stage >= 0) {
			params.add(new BasicNameValuePair("competition_stage", Integer
					.toString(stage)));
		}
		new AsyncRequest<Score>(account, logger.getId()) {
			@Override
			protected void onSuccess(final Score result) {
				logger.success();
				// The latest successful rank replaces mPlayerRank, even when it is null; failures
				// leave the previous value.
				board.mPlayerRank = result;
				if (callback != null) {
					callback.onQueryRankSucceeded(board, result);
				}
			}

			@Override
			protected void onFailure(final Exception e) {
				logger.failure(e);
				if (callback != null) {
					callback.onQueryRankFailed(board,
							e.getLocalizedMessage());
				}
			}

			@Override
			protected Score parseJson(final JSONObject json)
					throws ParseException, JSONException {
				// An empty JSON object means the player has no rank and yields null; otherwise the
				// Score uses the local user provider.
				return json.length() > 0 ? new Score(json, mLocalUserProvider)
						: null;
			}

			@Override
			protected boolean isCancelled() {
				return mDisposed;
			}

		}.startGet(ClientConfig.getQueryRankUrl(mId), params);
	}

	@Override
	public Score getPlayerRank() {
		return mPlayerRank;
	}

	@Override
	public void queryScores(final long fromRank, final long toRank,
			final int period, final long playerRange, final UUID accountId,
			final ScoreListener callback) {
		queryScoresImpl(fromRank, toRank, period, -1, playerRange,
				SdkInternal.getAccount(accountId), callback);
	}

	@Override
	public void queryCompetitionScores(final int stage, final long fromRank,
			final long toRank, final int period, final UUID accountId,
			final ScoreListener callback) {
		// Competition queries always pass playerRange -1, so no player window is requested.
		queryScoresImpl(fromRank, toRank, period, stage, -1,
				SdkInternal.getAccount(accountId), callback);
	}

	private void queryScoresImpl(final long fromRank, final long toRank,
			final int period, final int stage, final long playerRange,
			final AccountImpl account, final ScoreListener callback) {
		final LeaderboardImpl board = this;
		final QueryLogger logger = new QueryLogger("Query scores from '" + mId
				+ "'");
		// Example: fromRank 1, toRank 10, period -1, stage -1, playerRange 2 sends from=1, to=10
		// and include_player_window=2 only.
		final List<NameValuePair> params = new LinkedList<NameValuePair>();
		if (fromRank >= 0) {
			params.add(new BasicNameValuePair("from", Long.toString(fromRank)));
		}
		if (toRank >= 0) {
			params.add(new BasicNameValuePair("to", Long.toString(toRank)));
		}
		if (period >= 0) {
			params.add(new BasicNameValuePair("period", Integer
					.toString(period)));
		}
		if (stage >= 0) {
			params.add(new BasicNameValuePair("competition_stage", Integer
					.toString(stage)));
		}
		if (playerRange >= 0) {
			params.add(new BasicNameValuePair("include_player_window", Long
					.toString(playerRange)));
		}
		new AsyncRequestArray<Score>(account, logger.getId()) {
			@Override
			protected void onSuccess(final List<Score> result) {
				logger.success();
				// Each success replaces the cached list returned by getScores; before the first
				// success getScores returns null.
				board.mCachedPoints = result;
				if (callback != null) {
					callback.onQuerySucceeded(result);
				}
			}

			@Override
			protected void onFailure(final Exception e) {
				logger.failure(e);
				if (callback != null) {
					callback.onQueryFailed(e.getLocalizedMessage());
				}
			}

			@Override
			protected Score parseJson(final JSONObject json)
					throws ParseException, JSONException {
				// List entries use the general user provider, unlike the rank query.
				return new Score(json, mUserProvider);
			}

			@Override
			protected boolean isCancelled() {
				return mDisposed;
			}

		}.startGet(ClientConfig.getQueryRankListUrl(mId), params);
	}

	@Override
	public Collection<Score> getScores() {
		return mCachedPoints;
	}

	public static LeaderboardImpl fromJson(final JSONObject json,
			final UserProvider userProvider,
			final UserProvider localUserProvider) throws JSONException {

		LeaderboardImpl leaderboard = new LeaderboardImpl(userProvider,
				localUserProvider);
		// The raw JSON is kept as given and returned by getJson.
		leaderboard.mJson = json;
		// friendly_id, name and interval are required; the other keys fall back to defaults when
		// absent.
		leaderboard.mId = json.getString("friendly_id");
		leaderboard.mTitle = json.getString("name");
		leaderboard.mScope = scopeFromString(json.getString("interval"));
		leaderboard.mStartDate = DateHelper.dateFromString(json
				.optString("starts_on"));
		leaderboard.mCurrentPeriod = json.optInt("current_period");
		leaderboard.mCurrentPeriodEnd = DateHelper.dateFromString(json
				.optString("current_period_ends_on"));
		leaderboard.mCurrentPeriodRemainingTime = json.optInt(
				"current_period_ends_on_sec", -1);
		// sort_type 1, or a missing sort_type, gives Ascending; any other number gives Descending.
		leaderboard.mSortOrder = json.optInt("sort_type",
				SortTypeAscending) == SortTypeAscending ? SortOrder.Ascending
				: SortOrder.Descending;
		leaderboard.mFriendsOnly = json.optBoolean("friends_only");
		// A missing safe_time becomes Integer.MAX_VALUE.
		leaderboard.mSafeTime = json.optInt("safe_time",
				Integer.MAX_VALUE);
		// Timezone defaults to UTC; TimeZone.getTimeZone returns GMT for an id it does not
		// recognize.
		leaderboard.mTimeZone = TimeZone.getTimeZone(json.optString(
				"timezone", "UTC"));
		return leaderboard;
	}

	private static TimeScope scopeFromString(final String scope) {
		// "10minutely" does not match any enum name
		if (scope.equalsIgnoreCase("10minutely")) {
			return TimeScope.TenMinute;
		}

		// Other values match an enum constant's toString ignoring case; anything unmatched is
		// logged with a stack trace and falls back to Overall.
		for (final TimeScope s : TimeScope.values()) {
			if (EqualsHelper.equalsIgnoreCase(scope, s.toString())) {
				return s;
			}
		}
		Log.e("Wrong time scope: '" + scope + "'\n" + Log.getStackTrace());
		return TimeScope.Overall;
	}

	private String mId;
	private String mTitle;
	private TimeScope mScope;
	private Date mStartDate;
	private Date mCurrentPeriodEnd;
	private int mCurrentPeriod;
	private int mCurrentPeriodRemainingTime;
	private SortOrder mSortOrder;
	private boolean mFriendsOnly;
	private int mSafeTime;
	private TimeZone mTimeZone;
	private Score mPlayerRank;

	/**
	 * Null until queryScores or queryCompetitionScores first succeeds.
	 */
	private Collection<Score> mCachedPoints;

	private boolean mDisposed;

	private UserProvider mUserProvider;
	private UserProvider mLocalUserProvider;

	private JSONObject mJson;

	private static final int SortTypeAscending = 1;
}
