/*
 * Holds the current list of leaderboards and posts player scores to the server. The constructor
 * first restores the list saved in shared preferences, then loads the failed-score queue and
 * starts sending it in the background. queryLeaderboards fetches a fresh list on the
 * RequestExecutor, then replaces and re-saves it on the calling thread through a Handler. Score
 * reports post a JSON body; a failed post goes into LeaderboardScoreCache with its original time,
 * and a successful one triggers a flush of that queue. dispose sets a flag that suppresses later
 * callbacks and is reported to AsyncPost as cancellation.
 */
package net.belnetec.androidsdk.leaderboards;

import android.content.SharedPreferences;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.AccountManager;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.AsyncPost;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.AsyncTaskListenerProxy;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.QueryLogger;
import net.belnetec.androidsdk.common.RequestExecutor;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;
import net.belnetec.androidsdk.users.User;
import net.belnetec.androidsdk.users.UserImpl;
import net.belnetec.androidsdk.users.UserProvider;
import net.belnetec.androidsdk.users.UsersCache;

import org.apache.http.client.ClientProtocolException;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardManagerImpl implements LeaderboardManager {
	/**
	 * Starts as an empty array, and setLeaderboards never stores null, so readers can iterate it
	 * without a null check.
	 */
	private LeaderboardImpl mLeaderboards[] = new LeaderboardImpl[0];
	private final UserProvider mLocalUserProvider;
	private final UserProvider mUserProvider;
	private boolean mDisposed;

	public LeaderboardManagerImpl(final AccountManager accountManager, final UsersCache usersCache) {
		mLocalUserProvider = new UserProvider() {
			@Override
			public User getUser(JSONObject json) throws JSONException {
				// Ignores the JSON it is given and returns the cached user for the main account's
				// user id, so it needs a main account with a user.
				return usersCache.getUser( accountManager.getMainAccount().getUser().getId() );
			}
		};

		mUserProvider = new UserProvider() {
			@Override
			public User getUser(JSONObject userJson) throws JSONException {
				// A missing player object yields a null user; otherwise the parsed user goes
				// through the cache and its result is returned.
				return userJson != null ? usersCache.addUser( new UserImpl(userJson) ) : null;
			}
		};

		loadLeaderboards();

		LeaderboardScoreCache.getInstance().loadQueue( CurrentContextStorage.getAppContext() );
		LeaderboardScoreCache.getInstance().sendCachedScoreAsync();
	}
	
	public void dispose() {
		mDisposed = true;
	}

	@Override
	public void queryLeaderboards(UUID accountId, final AsyncTaskListener listener) {
		// new Handler() binds to the calling thread's Looper, so this must be called on a thread
		// that has one; results are delivered back to that thread.
		final Handler handler = new Handler();
		final AccountImpl account = SdkInternal.getAccount(accountId);
		RequestExecutor.instance().execute(new Runnable() {
			@Override
			public void run() {
				final List<LeaderboardImpl> leaderboards;
				try {
					leaderboards = queryLeaderboardsSync(account);
				} catch (final Exception ex) {
					// After dispose a failure is swallowed and the listener is never called.
					if( !mDisposed && listener != null ) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onTaskFailed(ex.getMessage());
							}
						});
					}
					return;
				}

				// After dispose a fetched list is discarded: not stored, not saved, no callback.
				if (!mDisposed) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Set comes before save because serializeLeaderboards reads
							// mLeaderboards.
							setLeaderboards(leaderboards);
							saveLeaderboards();
							if (listener != null) {
								listener.onTaskSucceeded();
							}
						}
					});
				}
			}
		});
	}

	@Override
	public Leaderboard[] getLeaderboards() {
		// Returns the held array itself, not a copy.
		return mLeaderboards;
	}

	@Override
	public Leaderboard getLeaderboardByIdentifier(String identifier) {
		if (mLeaderboards != null) {
			for (Leaderboard l : mLeaderboards) {
				// The first leaderboard with a matching identifier wins; null when none match.
				if (EqualsHelper.equals(l.getIdentifier(), identifier)) {
					return l;
				}
			}
		}

		return null;
	}
	
	public boolean checkLeaderboardByIdentifier(String id) {
		if( mLeaderboards != null ) {
			for( LeaderboardImpl l : mLeaderboards ) {
				if( EqualsHelper.equals(l.getIdentifier(), id) ) {
					return true;
				}
			}
		}
		
		return false;
	}

	@Override
	public void reportScoreToLeaderboards(float points, Leaderboard leaderboards[], UUID accountId, final AsyncTaskListener listener) {
		// An iteration of -1 means the body gets no "period" field.
		reportScoreToLeaderboardsImpl(points, leaderboards, -1, accountId, listener);
	}

	public void reportCompetitionScore(float points, Leaderboard competition, int iteration, UUID accountId, AsyncTaskListener listener) {
		reportScoreToLeaderboardsImpl(points, new Leaderboard[] { competition }, iteration, accountId, listener);
	}

	@Override
	public void reportScoreToAllLeaderboards(float points, UUID accountId, AsyncTaskListener listener) {
		// Uses whatever list is held now; with an empty list the post still goes out with an empty
		// "leaderboard_ids" array.
		reportScoreToLeaderboards(points, getLeaderboards(), accountId, listener);
	}

	private void reportScoreToLeaderboardsImpl( final float points, final Leaderboard leaderboards[], final int iteration, final UUID accountId, AsyncTaskListener executorListener ) {
		QueryLogger logger = new QueryLogger("Report score " + points + " to leaderboards");
		// Captured before the post so a queued retry keeps the time of the original report, later
		// sent as "updated_at".
		final Date date = new Date();
		
		final AsyncTaskListenerProxy listener = new AsyncTaskListenerProxy(executorListener, logger);
		
		JSONObject body = new JSONObject();
		
		try {
			JSONArray jsonLeaderboards = new JSONArray();
			for (Leaderboard leaderboard : leaderboards) {
				jsonLeaderboards.put(leaderboard.getIdentifier());
			}
	
			body.put("points", points);
			body.put("leaderboard_ids", jsonLeaderboards);
	
			// For example, points 10 to a competition with iteration 3 gives
			// {"points":10,"leaderboard_ids":["id"],"period":3}.
			if (iteration != -1) {
				body.put("period", iteration);
			}
		} catch (JSONException e) {
		    // A body that cannot be built fails at once and is neither posted nor queued for
		    // retry.
		    listener.onTaskFailed(e.toString());
			return;
		}

		// SEND SCORE

		final AccountImpl account = SdkInternal.getAccount(accountId);
		new AsyncPost(account, logger.getId()) {
			@Override
			protected boolean isCancelled() {
				// The manager's disposed flag is what AsyncPost sees as cancellation.
				return mDisposed;
			}

			@Override
			protected void onSuccess() {
				listener.onTaskSucceeded();

				// A successful post suggests the server is reachable, so queued scores are retried
				// now.
				LeaderboardScoreCache.getInstance().sendCachedScoreAsync();
			}

			@Override
			protected void onFailure(final Exception exception) {
				// The score is queued with the same leaderboards, iteration, date and account
				// before the listener hears of the failure.
				LeaderboardScoreCache.getInstance().placeScore( points, leaderboards, iteration, date, accountId );

				listener.onTaskFailed(exception);
			}
		}.startPost(ClientConfig.getPostScoreUrl(), body);
	}

	private void setLeaderboards( List<LeaderboardImpl> leaderboards ) {
		// A null list becomes an empty array.
		mLeaderboards = leaderboards != null ? leaderboards.toArray(new LeaderboardImpl[0]) : new LeaderboardImpl[0];
	}

	private List<LeaderboardImpl> queryLeaderboardsSync(AccountImpl account) throws ClientProtocolException, IOException, ServerSideException, JSONException {
		Request.Builder request = HttpHelper.requestGet( ClientConfig.getQueryLeaderboardsUrl() );
		String jsonString = HttpHelper.sendRequest(-1, request, account);
		return parseJson( jsonString );
	}

	private List<LeaderboardImpl> parseJson(String jsonString) throws JSONException {
		JSONArray json = new JSONArray(jsonString);
		List<LeaderboardImpl> list = new ArrayList<LeaderboardImpl>();

		for (int i = 0; i < json.length(); ++i) {
			// Entries for which fromJson returns null are dropped; the two providers resolve score
			// players and the local player.
			LeaderboardImpl leaderboard = LeaderboardImpl.fromJson(json.getJSONObject(i), mUserProvider, mLocalUserProvider);
			if (leaderboard != null) {
				list.add(leaderboard);
			}
		}

		return list;
	}

	private final static String KeyName = "56Ba962a-f143-465f-9087-f8351a641700";

	private void saveLeaderboards() {
		SharedPreferences prefs = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KeyName, serializeLeaderboards());
		// apply() updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();
	}

	private String serializeLeaderboards() {
		JSONArray json = new JSONArray();
		for (LeaderboardImpl leaderboard : mLeaderboards) {
			json.put(leaderboard.getJson());
		}

		return json.toString();
	}

	private void loadLeaderboards() {
		Log.d("Loading leaderboards from cache");
		SharedPreferences prefs = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
		// Without a saved value, "[]" parses to an empty list.
		String fromSave = prefs.getString(KeyName, "[]");
		Log.fv("Leaderboards from save:\n%s", fromSave);

		try {
			// If parsing fails, mLeaderboards keeps its previous value, the empty array on first
			// load.
			setLeaderboards(parseJson(fromSave));
			Log.d("Loaded " + mLeaderboards.length + " leaderboards from cache");
		} catch (Exception exception) {
			Log.e("Can't deserialize leaderboards", exception);
		}
	}
}
