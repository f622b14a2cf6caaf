/*
 * Holds one ranked entry of a leaderboard, read from JSON with its rank, points, update time and
 * an optional player resolved through a UserProvider.
 */
package net.belnetec.androidsdk.leaderboards;

import java.util.Date;

import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.JsonHelper;
import net.belnetec.androidsdk.users.User;
import net.belnetec.androidsdk.users.UserProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class Score {
	private long mRank;
	private float mValue;
	private Date mDate;
	private User mPlayer;

	public Score( JSONObject json, UserProvider userProvider ) throws JSONException {
		mRank = json.getLong("rank");
		mValue = (float)json.getDouble("points");
		mDate = DateHelper.dateFromString( json.getString("updated_at") );
		// A missing "player" reaches the provider as null; with the manager's general provider
		// that yields a null player and hasPlayer returns false.
		mPlayer = userProvider.getUser( JsonHelper.optJsonObject(json, "player", null) );
	}
	
	public boolean hasPlayer() {
		return mPlayer != null;
	}

	public User getPlayer() {
		return mPlayer;
	}
	
	public long getRank() {
		return mRank;
	}
	
	public float getValue() {
		return mValue;
	}
	
	public Date getDate() {
		return mDate;
	}
	
	@Override
	public String toString() {
		// A User has no name (UserImpl keeps only the id and avatar), so the id stands for the player.
		String id = mPlayer != null ? mPlayer.getId() : "<null>";
		
		// For example, rank 3, player id "u1" and value 12.5 give "#3. u1 : 12.500000 (" followed
		// by the date and ")".
		return String.format("#%d. %s : %f (%s)", getRank(), id, getValue(), getDate());
    }
}
