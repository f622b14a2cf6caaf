/*
 * Parses one competition stage from JSON in its constructor. Only "number" is read with a throwing
 * getter; every other field is read through JsonHelper opt calls with an explicit default: -1 for
 * the rank and score fields, 0 for player count and remaining time, null for dates, and false for
 * flags. The won state is derived rather than stored, and hasCreationDate and hasEndingDate expose
 * null checks on the optional dates.
 */
package net.belnetec.androidsdk.competitions;

import java.util.Date;

import net.belnetec.androidsdk.common.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class CompetitionStageImpl implements CompetitionStage {

    int _number;
    int _playersCount;
    int _rank;
    int _score;
    int _requiredRank;
    int _requiredScore;
    Date _creationDate;
    Date _endingDate;
    Date _winningDate;
    int _remainingTime;
    boolean _passedToNextStage;
    boolean _resultsAreReady;
    
    @Override
    public boolean isWon() {
        // There is no separate won flag: a stage counts as won exactly when "won_at" produced a
        // non-null date.
        return _winningDate != null;
    }
    
    @Override
    public int getNumber() {
        return _number;
    }
    
    @Override
    public int getPlayerRank() {
        return _rank;
    }
    
    @Override
    public int getPlayerScore() {
        return _score;
    }
    
    @Override
    public int getRequiredRank() {
        return _requiredRank;
    }
    
    @Override
    public int getRequiredScore() {
        return _requiredScore;
    }
    
    @Override
    public int getPlayersCount() {
        return _playersCount;
    }
    
    public boolean hasCreationDate() {
        return _creationDate != null;
    }
    
    @Override
    public Date getCreationDate() {
        return _creationDate;
    }
    
    public boolean hasEndingDate() {
        return _endingDate != null;
    }
    
    @Override
    public Date getEndingDate() {
        return _endingDate;
    }
    
    @Override
    public Date getWinningDate() {
        return _winningDate;
    }
    
    @Override
    public int getRemainingTime() {
        return _remainingTime;
    }
    
    @Override
    public boolean passedToNextStage() {
        return _passedToNextStage;
    }
    
    @Override
    public boolean resultsAreReady() {
        return _resultsAreReady;
    }

    public CompetitionStageImpl(JSONObject json) throws JSONException {
        // This is the only required key: getInt throws JSONException when it is missing, aborting
        // this stage and the competition that contains it.
        _number = json.getInt("number");
        
        _playersCount = JsonHelper.optInt(json, "nb_players", 0);
        // Rank and score fields default to -1, a value a caller can test for instead of relying on
        // 0.
        _rank = JsonHelper.optInt(json, "final_rank", -1);
        _score = JsonHelper.optInt(json, "final_points", -1);
        
        _requiredRank = JsonHelper.optInt(json, "win_rank", -1);
        _requiredScore = JsonHelper.optInt(json, "win_points", -1);
        
        _creationDate = JsonHelper.optDate(json, "created_at", null);
        _endingDate = JsonHelper.optDate(json, "ends_at", null);
        _winningDate = JsonHelper.optDate(json, "won_at", null);
        
        // Remaining time defaults to 0, while the dates above default to null.
        _remainingTime = JsonHelper.optInt(json, "ends_at_sec", 0);
        
        _passedToNextStage = JsonHelper.optBoolean(json, "moved_to_next_stage", false);
        // resultsAreReady is read from the key "ended".
        _resultsAreReady = JsonHelper.optBoolean(json, "ended", false);
    }
}
