/*
 * Tests competition queries. Two leaderboards and two competitions share the ids "cup" and
 * "league", and the player scores only in "cup". The competition manager then lists just that one,
 * and the test also checks direct queries and failures. Both managers are constructed here
 * directly rather than taken from SdkMain.
 */
package net.belnetec.androidsdk.competitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import net.belnetec.androidsdk.SdkCore;
import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.SdkTestBase;
import net.belnetec.androidsdk.leaderboards.Leaderboard;
import net.belnetec.androidsdk.leaderboards.LeaderboardManagerImpl;

import org.json.JSONObject;
import org.junit.Test;

public class CompetitionsTest extends SdkTestBase {
    @Test
    public void theCompetitionsThePlayerScoredInAreQueried() throws Exception {
        // Each id gets a leaderboard with the "overall" interval and a competition with the same
        // friendly id.
        for (String id : new String[] {"cup", "league"}) {
            server.addLeaderboard(new JSONObject().put("friendly_id", id).put("name", id).put("interval", "overall"));
            server.addCompetition(new JSONObject().put("friendly_id", id).put("name", id + " of the week"));
        }
        authenticate();
        waitFor(() -> SdkMain.getAccountManager().isAuthenticated());
        LeaderboardManagerImpl leaderboards = new LeaderboardManagerImpl(SdkMain.getAccountManager(),
                SdkCore.instance().getUsersCache());
        // The leaderboards must be queried before getLeaderboardByIdentifier can find "cup".
        leaderboards.queryLeaderboards(null, task);
        assertEquals("ok", next());
        Leaderboard cup = leaderboards.getLeaderboardByIdentifier("cup");
        leaderboards.reportScoreToLeaderboards(50, new Leaderboard[] {cup}, null, task);
        assertEquals("ok", next());

        CompetitionManagerImpl manager = new CompetitionManagerImpl();
        manager.queryPlayerCompetitions(null, task);
        assertEquals("ok", next());
        Competition[] competitions = manager.getPlayerCompetitions();
        // Only cup holds a score, so one competition comes back, with one player in its first
        // stage.
        assertEquals(1, competitions.length);
        assertEquals("cup", competitions[0].getLeaderboardId());
        assertEquals("cup of the week", competitions[0].getDisplayName());
        assertEquals(1, competitions[0].getStages()[0].getPlayersCount());
        assertTrue(competitions[0].getPeriodRemainingTime() > 0);

        // league can be queried directly, and its first stage has no players.
        manager.queryCompetition("league", 0, null, this.<Competition>result());
        Competition league = (Competition) next();
        assertEquals("league", league.getId());
        assertEquals(0, league.getStages()[0].getPlayersCount());

        manager.queryCompetitionInfo("cup", null, this.<CompetitionInfo>result());
        CompetitionInfo info = (CompetitionInfo) next();
        // The info's stage end matches the period end from the player's list.
        assertEquals(competitions[0].getPeriodEndingDate(), info.getStageEndingDate());

        // An unknown competition fails at the server; an empty id before any request.
        manager.queryCompetitionInfo("nope", null, this.<CompetitionInfo>result());
        assertTrue(String.valueOf(next()).contains("404"));
        // An empty id fails at once. The last entry is read directly, without waiting.
        manager.queryCompetition("", 0, null, this.<Competition>result());
        assertEquals("failed: Competition id is empty", results.get(results.size() - 1));
    }
}
