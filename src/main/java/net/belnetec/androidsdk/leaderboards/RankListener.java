package net.belnetec.androidsdk.leaderboards;

/**
 * The score is null when the player has no rank on the leaderboard.
 */
public interface RankListener {
    void onQueryRankSucceeded(Leaderboard leaderboard, Score score);

    void onQueryRankFailed(Leaderboard leaderboard, String error);
}
