/*
 * Direction in which a leaderboard's scores are ranked.
 */
package net.belnetec.androidsdk.leaderboards;

public enum SortOrder {
    Ascending,
    Descending
}
