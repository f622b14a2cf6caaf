/*
 * Parses a short competition summary from one server JSON object in its constructor. Unlike
 * CompetitionImpl it has no stages, but it adds the current stage's ending date and remaining
 * time. The getters only return those stored fields.
 */
package net.belnetec.androidsdk.competitions;

import java.util.Date;

import net.belnetec.androidsdk.common.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class CompetitionInfoImpl implements CompetitionInfo {

    String _id;
    String _displayName;
    int _period;
    Date _periodEndingDate;
    int _periodRemainingTime;
    Date _stageEndingDate;
    int _stageRemainingTime;
    
    @Override
    public String getId() {
        return _id;
    }

    @Override
    public String getDisplayName() {
        return _displayName;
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
    public Date getStageEndingDate() {
        return _stageEndingDate;
    }
    
    @Override
    public int getStageRemainingTime() {
        return _stageRemainingTime;
    }

    /**
     * Every key except "name" is required: getString and getInt throw JSONException when a key is
     * absent. For example, a response without "current_stage_ends_at_sec" fails the whole parse.
     */
    public CompetitionInfoImpl(JSONObject json) throws JSONException {
        _id = json.getString("friendly_id");
        _displayName = json.optString("name", "");
        _period = json.getInt("current_period");
        _periodEndingDate = JsonHelper.getDate(json, "current_period_ends_on");
        _periodRemainingTime = json.getInt("current_period_ends_on_sec");
        _stageEndingDate = JsonHelper.getDate(json, "current_stage_ends_at");
        _stageRemainingTime = json.getInt("current_stage_ends_at_sec");
    }
}
