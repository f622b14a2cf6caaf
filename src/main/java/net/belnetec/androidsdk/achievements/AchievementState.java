package net.belnetec.androidsdk.achievements;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal class that represents a portion of the achievement data that can be changed
 */
public class AchievementState {
    public String mId;
    public String mTitle;
    public String mDescription;
    public boolean mUnlocked;
    public boolean mRevealed;
    /** Value from 0.0f to 1.0f*/
    public float mProgress;
    /**
     * The raw object is kept for toString.
     */
    public JSONObject mJson;
    
    @Override
    public String toString() {
        return mJson.toString();
    }

    /**
     * Creates an instance of AchievementState from the JSONObject
     * @param jsonObj json object from the webservice 
     * @return created instance
     */
    public static AchievementState fromJson(JSONObject jsonObj) throws JSONException {
        // An empty object from the server means there is no data, and callers get null.
        if (jsonObj.toString().equals("{}"))
            return null;
        
        AchievementState state = new AchievementState();
        state.mId = jsonObj.getString("friendly_id");
        state.mTitle = jsonObj.getString("name");
        state.mDescription = jsonObj.getString("description");
        state.mUnlocked = jsonObj.optBoolean("unlocked", false);
        state.mRevealed = jsonObj.optBoolean("visible", false);
        // The float cast applies to the numerator, which makes this float division. Progress 3
        // with max 4 gives 0.75, where integer division would give 0. A missing max counts as 1,
        // and a missing progress gives 0.
        state.mProgress = (float) jsonObj.optInt("progress", 0) / jsonObj.optInt("max", 1);
        state.mJson = jsonObj;
        return state;
    }
}
