/*
 * JSON key names shared by Event, EventDiff and EventDiffApplyable. They are package-private, so
 * only classes in this package can use them. Props are stored under data and the event name under
 * event.
 */
package net.belnetec.androidsdk.stats;

public class EventFields {

    final static String Id = "id";
    final static String Name = "event";
    final static String DeviceId = "device_id";
    final static String SessionId = "stat_session_id";
    final static String AppVersion = "app";
    final static String AppBuild = "app_build";
    final static String Platform = "platform";
    final static String DeviceLanguage = "lng";
    final static String DeviceCountry = "cntry";
    final static String DeviceModel = "mdl";
    final static String DeviceOS = "os";
    final static String UserId = "player_id";
    final static String Props = "data";
    final static String Timestamp = "ts";
    final static String Duration = "duration";
}
