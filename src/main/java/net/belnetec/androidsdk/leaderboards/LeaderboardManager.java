/*
 * Queries an account's leaderboards and looks them up by identifier. It reports a score to chosen
 * leaderboards or to all of them, and each async call answers through an AsyncTaskListener.
 */
package net.belnetec.androidsdk.leaderboards;

import java.util.UUID;

import net.belnetec.androidsdk.common.AsyncTaskListener;

public interface LeaderboardManager {
    void queryLeaderboards(UUID accountId, AsyncTaskListener listener);

    Leaderboard[] getLeaderboards();

    Leaderboard getLeaderboardByIdentifier(String identifier);

    void reportScoreToLeaderboards(float points, Leaderboard[] leaderboards, UUID accountId, AsyncTaskListener listener);

    void reportScoreToAllLeaderboards(float points, UUID accountId, AsyncTaskListener listener);
}
