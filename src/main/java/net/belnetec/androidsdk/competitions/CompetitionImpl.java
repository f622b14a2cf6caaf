/*
 * Reads one competition from server JSON in its constructor, including its stages, each parsed by
 * CompetitionStageImpl in array order. The getters only return the stored fields.
 */
package net.belnetec.androidsdk.competitions;

import java.util.Date;

import net.belnetec.androidsdk.common.JsonHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompetitionImpl implements Competition {

    String _id;
    String _displayName;
    int _period;
    Date _periodEndingDate;
    int _periodRemainingTime;
    CompetitionStageImpl[] _stages;
    
    @Override
    public String getId() {
        return _id;
    }

    @Override
    public String getDisplayName() {
        return _displayName;
    }

    /**
     * Returns the competition id, so the leaderboard and the competition share one id.
     */
    @Override
    public String getLeaderboardId() {
        return _id;
    }
    
    @Override
    public int getPeriod() {
        return _period;
    }
    
    @Override
    public Date getPeriodEndingDate() {
        return _periodEndingDate;
    }
    
    @Override
    public int getPeriodRemainingTime() {
        return _periodRemainingTime;
    }
    
    @Override
    public CompetitionStage[] getStages() {
        return _stages;
    }
    
    public CompetitionImpl(JSONObject json) throws JSONException {
        _id = json.getString("friendly_id");
        // Only the name is optional. getString and getInt throw JSONException when a key is
        // missing, failing the whole parse.
        _displayName = json.optString("name", "");
        _period = json.getInt("current_period");
        _periodEndingDate = JsonHelper.getDate(json, "current_period_ends_on");
        _periodRemainingTime = json.getInt("current_period_ends_on_sec");
        
        // A missing "stages" array gives an empty array rather than null, so getStages can be
        // iterated without a null check.
        JSONArray array = json.optJSONArray("stages");
        if (array != null) {
            CompetitionStageImpl[] stages = new CompetitionStageImpl[array.length()];
            // One malformed stage throws and aborts the whole competition.
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonStage = array.getJSONObject(i);
                stages[i] = new CompetitionStageImpl(jsonStage);
            }
            _stages = stages;
        } else {
            _stages = new CompetitionStageImpl[0];
        }
    }
}
