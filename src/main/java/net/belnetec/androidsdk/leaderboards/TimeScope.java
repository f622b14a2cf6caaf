package net.belnetec.androidsdk.leaderboards;

/**
 * The names are matched, ignoring case, with the server's "interval"; "10minutely" is TenMinute.
 */
public enum TimeScope {
    TenMinute,
    Overall
}
