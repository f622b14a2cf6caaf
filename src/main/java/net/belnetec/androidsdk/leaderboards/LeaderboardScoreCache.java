/*
 * Keeps a persistent queue of scores whose post failed and resends them later in the order they
 * were queued. One lazily created instance is shared; placeScore appends a score and saves the
 * queue to shared preferences, loadQueue restores it, and sendCachedScoreSync drains it on the
 * caller's thread while sendCachedScoreAsync does the same on the RequestExecutor. The list is
 * guarded by synchronizing on itself, and sending works on a copy so the lock is not held during
 * network calls.
 */
package net.belnetec.androidsdk.leaderboards;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.RequestExecutor;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardScoreCache {

	private static LeaderboardScoreCache mInstance;
	private ArrayList<CachedScore> mQueue = new ArrayList<CachedScore>();

	/**
	 * Caps the stored queue at about this many scores; the oldest are dropped first.
	 */
	private static final int QueueLimit = 2000;

	public static LeaderboardScoreCache getInstance() {
		if (mInstance == null) {
			mInstance = new LeaderboardScoreCache();
		}

		return mInstance;
	}

	public int getQueueSize() {
		synchronized (mQueue) {
			return mQueue.size();
		}
	}

	public void placeScore(float points, Leaderboard leaderboards[], int iteration, Date date, UUID accountId) {
		Log.d("Placing score to local cache");

		synchronized (mQueue) {
			// Trimming happens before the add, so the queue can reach one over the limit: at 2001
			// one score is removed, leaving 2000, then the add makes 2001 again.
			while (mQueue.size() > QueueLimit) {
				mQueue.remove(0);
			}
		}

		List<String> leaderboardIds = new ArrayList<String>();
		for (Leaderboard leaderboard : leaderboards) {
			if (leaderboard != null) {
				leaderboardIds.add(leaderboard.getIdentifier());
			}
		}

		// When every leaderboard is null nothing is queued or saved.
		if (leaderboardIds.size() == 0) {
			return;
		}

		synchronized (mQueue) {
			mQueue.add( new CachedScore(points, leaderboardIds, iteration, date, accountId) );
		}
		
		saveQueue( CurrentContextStorage.getAppContext() );
	}

	public void sendCachedScoreSync(Context context) {
		Log.d("Sending score from cache sync...");

		if (LeaderboardScoreCache.getInstance().getQueueSize() == 0) {
			Log.d("Score cache is empty");
			return;
		}

		ArrayList<CachedScore> queue;
		synchronized (mQueue) {
			// The live queue is emptied so scores placed while sending are kept separately; unsent
			// ones are appended after them, so those newer scores end up first.
			queue = new ArrayList<CachedScore>(mQueue);
			mQueue.clear();
		}

		// Send in order until one fails; the rest goes back to the queue
		while (queue.size() > 0) {
			CachedScore score = queue.get(0);
			if (!tryToSend(score)) {
				break;
			}

			queue.remove(0);
		}

		synchronized (mQueue) {
			for (CachedScore score : queue) {
				mQueue.add(score);
			}
		}
		
		// Saved even when everything was sent, so the stored queue matches the live one.
		saveQueue( context );
	}

	public void sendCachedScoreAsync() {
		Log.d("Sending score from cache async...");

		if (LeaderboardScoreCache.getInstance().getQueueSize() == 0) {
			Log.d("Score cache is empty");
			return;
		}

		RequestExecutor.instance().execute(new Runnable() {
			@Override
			public void run() {
				sendCachedScoreSync(CurrentContextStorage.getAppContext());
			}
		});
	}

	private final static String KeyName = "7a4d038e-b74c-4755-b0b7-fd74e1f7c205";

	public void loadQueue(Context context) {
		Log.d( "Loading queue..." );
		
		SharedPreferences prefs = ClientConfig.getSharedPrefs(context);
		String value = prefs.getString(KeyName, "[]");
		ArrayList<CachedScore> queue = new ArrayList<CachedScore>();
		JSONArray json;

		try {
			json = new JSONArray(value);
		} catch (JSONException e) {
			// On unreadable saved data the current queue is left as it was.
			Log.fe( "Can't parse json %s", value );
			return;
		}

		// Keeps only the newest entries: with 2500 saved, loading starts at index 500 and reads
		// 2000; entries that fail to parse are skipped.
		int count = Math.max(json.length() - QueueLimit, 0);
		for (int i = count; i < json.length(); ++i) {
			try {
				queue.add(CachedScore.fromJson(json.getJSONObject(i)));
			} catch (JSONException e) {
				Log.e( "Can't parse score", e );
			} catch (ParseException e) {
				Log.e( "Can't parse score", e );
			}
		}

		synchronized (mQueue) {
			mQueue = new ArrayList<CachedScore>(queue);
			Log.fd( "Queue size: %d", mQueue.size() );
		}
	}

	private void saveQueue(Context context) {
		Log.fd( "Saving queue. Queue size: %d", mQueue.size() );
		
		SharedPreferences prefs = ClientConfig.getSharedPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		synchronized( mQueue ) {
			// Saved under the lock, so the last save holds the newest queue.
			editor.putString(KeyName, serializeScore(mQueue));
			editor.apply();
		}
	}

	private static String serializeScore(ArrayList<CachedScore> queue) {
		JSONArray json = new JSONArray();

		for (CachedScore score : queue) {
			json.put(score.toJson());
		}

		String result = json.toString();
		Log.fv( "Cached score:\n%s", result );
		return result;
	}

	/**
	 * Returns true when the score should leave the queue: it was sent, or it can never be sent (no
	 * date, bad JSON, a server error not marked temporary); false stops the drain and keeps it
	 * queued.
	 */
	private boolean tryToSend(CachedScore score) {
		String date = DateHelper.stringFromDate(score.getDate());
		if( date == null ) {
			Log.e( "Cached score without date" );
			return true;
		}

		AccountImpl account = SdkInternal.getAccount(score.getAccountId());
		int iteration = score.getPeriod();

		JSONObject body = new JSONObject();
		JSONArray jsonLeaderboards = new JSONArray();

		try {
			String[] leaderboardIds = score.getLeaderboardIds();
			for (String leaderboardId : leaderboardIds) {
				jsonLeaderboards.put(leaderboardId);
			}

			body.put("points", score.getPoints());
			body.put("leaderboard_ids", jsonLeaderboards);
			body.put("updated_at", date);

			if (iteration != -1) {
				body.put("period", iteration);
			}
		} catch( JSONException e ) {
			Log.e( e.toString() );
			return true;
		}

		Request.Builder request = HttpHelper.requestPost( ClientConfig.getPostScoreUrl(), body );

		try {
			HttpHelper.sendRequest(-1, request, account);
			return true;
		} catch (ServerSideException exception) {
			Log.e( "Exception when trying to send cached score", exception );
			return exception.isTemporary() == false;
		} catch (Exception exception) {
			Log.e( "Exception when trying to send cached score", exception );
			return false;
		}
	}
}
