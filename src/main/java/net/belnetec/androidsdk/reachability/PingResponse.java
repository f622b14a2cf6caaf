/*
 * Turns a ping reply into an ok flag read from db_ok, which reads as false when the key is
 * missing, and a Date parsed from time by DateHelper.
 */
package net.belnetec.androidsdk.reachability;

import java.util.Date;

import net.belnetec.androidsdk.common.DateHelper;

import org.json.JSONObject;

public class PingResponse {

    public boolean isOk() {
        return _ok;
    }

    public Date getTime() {
        return _time;
    }

    public static PingResponse fromJson(JSONObject json) {
        return new PingResponse(json);
    }

    private boolean _ok;
    private Date _time;

    private PingResponse(JSONObject json) {

        _ok = json.optBoolean("db_ok");
        _time = DateHelper.dateFromString(json.optString("time"));
    }

}
