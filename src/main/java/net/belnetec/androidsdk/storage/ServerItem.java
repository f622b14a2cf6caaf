/*
 * Holds one file entry from the server's storage listing, with its id, name, size, checksum and
 * update time, and writes it back to JSON with the same keys.
 */
package net.belnetec.androidsdk.storage;

import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.JsonHelper;
import net.belnetec.androidsdk.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerItem {
    /**
     * Defaults when a field is never set: the epoch date, a random id and size 0.
     */
    public Date updated_at = new Date(0);
    public UUID uid = UUID.randomUUID();
    public long size = 0;
    public String md5;
    public String filename;

    public static ServerItem fromJson(JSONObject obj) throws JSONException, ParseException {
        ServerItem result = new ServerItem();
        result.updated_at = DateHelper.dateFromString(obj.optString("updated_at"));

        try {
            // The size is read as a string and parsed, so both "1024" and the number 1024 yield
            // 1024; "abc" is logged and leaves size at 0.
            result.size = Long.parseLong(obj.getString("size"));
        } catch (NumberFormatException ne) {
            Log.e("Can't parse size from " + obj.getString("size"));
        }

        // A missing md5 or filename throws JSONException out of fromJson.
        result.md5 = obj.getString("md5");
        result.filename = obj.getString("filename");
        // When "id" is absent, a new random UUID is used as the default.
        result.uid = JsonHelper.optUuid(obj, "id", UUID.randomUUID());

        return result;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", uid);
            obj.put("filename", filename);
            obj.put("updated_at", DateHelper.stringFromDate(updated_at));
            // A null md5 is written as an empty string, so the key is always present.
            obj.put("md5", md5 != null ? md5 : "");
            obj.put("size", size);
        } catch (JSONException e) {
            // impossible
            throw new AssertionError(e);
        }
        return obj;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
