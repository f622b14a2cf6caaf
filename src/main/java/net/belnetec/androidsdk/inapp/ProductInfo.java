/*
 * Parses one backend offer JSON object into read-only catalog fields for ProductImpl and the
 * SearchUtils lookups, and toString gives back the offer's JSON text.
 */
package net.belnetec.androidsdk.inapp;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductInfo {
    public String getId() {
        return mId;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public boolean isConsumable() {
        return mConsumable;
    }

    public JSONObject getContent() {
        return mContent;
    }

    public String getPlatform()
    {
        return mPlatform;
    }

    /**
     * getString and getBoolean throw JSONException when identifier, platform_id or consumable is
     * absent; title, description and platform fall back to an empty string.
     */
    public ProductInfo(JSONObject offerJson) throws JSONException
    {
        mJson = offerJson.toString();
        mId = offerJson.getString("identifier");
        mSku = offerJson.getString("platform_id");
        mConsumable = offerJson.getBoolean("consumable");
        mTitle = offerJson.optString("title");
        mDescription = offerJson.optString("description");
        mPlatform = offerJson.optString("platform");

        // content is kept only when it is a JSON object; an array, string or number under that key
        // leaves getContent returning null.
        if (offerJson.has("content"))
        {
            Object contentObj = offerJson.get("content");
            if (contentObj != null && contentObj instanceof JSONObject)
                mContent = (JSONObject) contentObj;
        }
    }

    private String mJson;
    private String mId;
    private String mSku;
    private String mTitle;
    private String mDescription;
    private boolean mConsumable;
    private JSONObject mContent;
    private String mPlatform;

    @Override
    public String toString() {
        return mJson;
    }
}
