/*
 * Tests the leaderboard manager and its score queue against the test server. queriedManager signs
 * in and loads the boards a test added to the server, and each test then reports scores and reads
 * them back through rank and score queries. Every listener adds its outcome to results as a Score,
 * a list of scores or "failed: " plus the error, and each call is followed by one next() that
 * yields it. The score cache is a singleton, so a report that failed and was queued is later sent
 * by the same instance.
 */
package net.belnetec.androidsdk.leaderboards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import net.belnetec.androidsdk.SdkCore;
import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.SdkTestBase;

import org.json.JSONObject;
import org.junit.Test;

import standin.GameServer;

public class LeaderboardsTest extends SdkTestBase {
    private static final String ScoresPath = "/api/v3/leaderboards/scores";

    private final RankListener rankListener = new RankListener() {
        @Override
        public void onQueryRankSucceeded(Leaderboard leaderboard, Score score) {
            results.add(score);
        }

        @Override
        public void onQueryRankFailed(Leaderboard leaderboard, String error) {
            results.add("failed: " + error);
        }
    };

    private final ScoreListener scoreListener = new ScoreListener() {
        @Override
        public void onQuerySucceeded(List<Score> scores) {
            results.add(scores);
        }

        @Override
        public void onQueryFailed(String error) {
            results.add("failed: " + error);
        }
    };

    /**
     * Builds a board as the server lists it, using the id as its name too; sort_type 2 becomes
     * SortOrder.Descending and interval "10minutely" becomes TimeScope.TenMinute.
     */
    private static JSONObject board(String id, String interval, int sortType) throws Exception {
        return new JSONObject().put("friendly_id", id).put("name", id).put("interval", interval)
                .put("sort_type", sortType);
    }

    /** Authenticates and creates the manager as the game does, with the leaderboards queried. */
    private LeaderboardManagerImpl queriedManager() {
        authenticate();
        waitFor(() -> SdkMain.getAccountManager().isAuthenticated());
        // The manager is built directly from the account manager and the users cache rather than
        // fetched from SdkMain.
        LeaderboardManagerImpl manager = new LeaderboardManagerImpl(SdkMain.getAccountManager(),
                SdkCore.instance().getUsersCache());
        // The boards must be queried before any score can be reported or looked up by identifier.
        manager.queryLeaderboards(null, task);
        assertEquals("ok", next());
        return manager;
    }

    @Test
    public void scoresAreReportedAndRanked() throws Exception {
        server.addLeaderboard(board("best", "overall", 2));
        server.addLeaderboard(board("fastest", "10minutely", 1));
        LeaderboardManagerImpl manager = queriedManager();
        assertEquals(2, manager.getLeaderboards().length);
        Leaderboard best = manager.getLeaderboardByIdentifier("best");
        Leaderboard fastest = manager.getLeaderboardByIdentifier("fastest");
        assertEquals(SortOrder.Descending, best.getSortOrder());
        assertEquals(TimeScope.TenMinute, fastest.getScope());

        // 30 goes to both boards; 20 then goes only to fastest.
        manager.reportScoreToAllLeaderboards(30, null, task);
        assertEquals("ok", next());
        manager.reportScoreToLeaderboards(20, new Leaderboard[] {fastest}, null, task);
        assertEquals("ok", next());

        // The server keeps the best score: the most points on "best", the fewest on "fastest".
        fastest.queryPlayerRank(-1, null, rankListener);
        assertEquals(20f, ((Score) next()).getValue(), 0f);
        best.queryPlayerRank(0, null, rankListener);
        Score rank = (Score) next();
        assertEquals(1, rank.getRank());
        assertEquals(30f, rank.getValue(), 0f);
        assertEquals(rank, best.getPlayerRank());

        best.queryScores(1, 10, -1, -1, null, scoreListener);
        List<?> scores = (List<?>) next();
        // Only the player's own score exists, so the page holds one entry, whose player id is the
        // main account's id as a string.
        assertEquals(1, scores.size());
        assertEquals(SdkMain.getAccountManager().getMainAccount().getId().toString(),
                ((Score) scores.get(0)).getPlayer().getId());

        // The scores went to period 0, the current one: stage 1 of period 0 holds them.
        best.queryCompetitionPlayerRank(1, 0, null, rankListener);
        Object competitionRank = next();
        assertTrue(String.valueOf(competitionRank), competitionRank instanceof Score);
        assertEquals(30f, ((Score) competitionRank).getValue(), 0f);
        best.queryCompetitionScores(1, 1, 10, 0, null, scoreListener);
        assertEquals(1, ((List<?>) next()).size());
    }

    @Test
    public void scoresQueuedWhileTheQueueIsSavedAreAllKept() throws Exception {
        server.addLeaderboard(board("best", "overall", 2));
        Leaderboard[] boards = queriedManager().getLeaderboards();
        LeaderboardScoreCache cache = LeaderboardScoreCache.getInstance();
        // Each placed score saves the queue, so one thread's save runs while the other places.
        Runnable place = () -> {
            // Two threads place 200 scores each, so 400 must be queued.
            for (int i = 0; i < 200; i++)
                cache.placeScore(i, boards, -1, new Date(), null);
        };
        Thread other = new Thread(place);
        other.start();
        place.run();
        other.join();
        assertEquals(400, cache.getQueueSize());
        // Reading the saved queue back gives 400 again, so no placement was lost to a save running
        // at the same time.
        cache.loadQueue(activity);
        assertEquals(400, cache.getQueueSize());
    }

    @Test
    public void aScoreThatCouldNotBeSentIsSentLater() throws Exception {
        server.addLeaderboard(board("best", "overall", 2));
        LeaderboardManagerImpl manager = queriedManager();
        // The port is the text after the last colon of the URL, kept so the server can come back
        // at the address the manager already uses.
        int port = Integer.parseInt(server.url().replaceAll(".*:", ""));
        server.stop();

        manager.reportScoreToAllLeaderboards(30, null, task);
        assertTrue(String.valueOf(next()).startsWith("failed"));
        // The failed report stays in the queue, one entry for the one score.
        assertEquals(1, LeaderboardScoreCache.getInstance().getQueueSize());

        server = GameServer.start(port);
        // The restarted server starts empty, so the board is added again.
        server.addLeaderboard(board("best", "overall", 2));
        manager.reportScoreToAllLeaderboards(10, null, task);
        assertEquals("ok", next());
        // The score that went through sends the queued one, with the time it was made.
        waitFor(() -> server.received("POST", ScoresPath).stream().anyMatch(body -> body.has("updated_at")));
        assertEquals(0, LeaderboardScoreCache.getInstance().getQueueSize());
        manager.getLeaderboards()[0].queryPlayerRank(-1, null, rankListener);
        // The rank shows 30 although 10 was sent later, because best sorts descending and keeps
        // the higher score.
        assertEquals(30f, ((Score) next()).getValue(), 0f);
    }
}
