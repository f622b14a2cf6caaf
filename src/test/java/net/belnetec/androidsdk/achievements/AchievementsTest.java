/*
 * Tests the achievement manager against achievements defined on the game server: querying,
 * revealing, unlocking and resetting, plus the listener events these produce. Query results and
 * the reset outcome go to the base results list. Listener events go to heard in the order they
 * arrive. Each step waits for a given size of one of these lists before it checks state.
 */
package net.belnetec.androidsdk.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.SdkTestBase;
import net.belnetec.androidsdk.common.AsyncTaskListener;

import org.json.JSONObject;
import org.junit.Test;

public class AchievementsTest extends SdkTestBase {
    /**
     * Holds entries of the form "revealed id", "progress id" and "unlocked id".
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * Copies the collection, so later changes to the manager cannot alter the recorded result. A
     * failure adds the bare error with no prefix.
     */
    private final QueryAchievementsListener queryListener = new QueryAchievementsListener() {
        @Override
        public void onQuerySucceeded(Collection<Achievement> achievements) {
            results.add(new ArrayList<>(achievements));
        }

        @Override
        public void onQueryFailed(String error) {
            results.add(error);
        }
    };

    private void authenticateAndWaitForToken() {
        authenticate();
        waitFor(() -> SdkMain.getAccountManager().isAuthenticated());
    }

    /**
     * Builds one server definition. The description is the name plus "!", and max is, for example,
     * 4 for "collector".
     */
    private static JSONObject definition(String id, String name, int max) throws Exception {
        return new JSONObject().put("friendly_id", id).put("name", name).put("description", name + "!").put("max", max);
    }

    @Test
    public void achievementsAreQueriedRevealedUnlockedAndReset() throws Exception {
        // Definitions are added before authentication, so the first query already finds them.
        server.addAchievement(definition("first_win", "First win", 1));
        server.addAchievement(definition("collector", "Collector", 4));
        authenticateAndWaitForToken();
        AchievementManager manager = SdkMain.getAchievementManager();
        manager.setAchievementListener(new AchievementListener() {
            @Override
            public void onAchievementRevealed(Achievement achievement) {
                heard.add("revealed " + achievement.getId());
            }

            @Override
            public void onAchievementProgressUpdated(Achievement achievement) {
                heard.add("progress " + achievement.getId());
            }

            @Override
            public void onAchievementUnlocked(Achievement achievement) {
                heard.add("unlocked " + achievement.getId());
            }
        });

        manager.queryAchievements(null, queryListener);
        waitFor(() -> results.size() == 1);
        assertEquals(2, ((List<?>) results.get(0)).size());
        assertEquals(2, manager.getAchievements().size());
        Achievement collector = manager.getAchievementById("collector");
        assertEquals("Collector", collector.getLocalisedTitle());
        // A queried achievement starts hidden.
        assertFalse(collector.isRevealed());

        collector.reveal();
        waitFor(() -> heard.size() == 1);
        assertTrue(collector.isRevealed());
        // Unlocking the revealed collector adds a progress event and then an unlock event, which
        // takes heard from 1 to 3. The progress reads 1.0 even though max is 4.
        collector.unlock();
        waitFor(() -> heard.size() == 3);
        assertEquals(Arrays.asList("revealed collector", "progress collector", "unlocked collector"), heard);
        assertTrue(collector.isUnlocked());
        assertEquals(1f, collector.getProgress(), 0f);

        manager.resetAchievements(null, new AsyncTaskListener() {
            @Override
            public void onTaskSucceeded() {
                results.add("reset");
            }

            @Override
            public void onTaskFailed(String error) {
                results.add(error);
            }
        });
        waitFor(() -> results.size() == 2);
        assertEquals("reset", results.get(1));
        // After the reset, unlocking first_win adds three more events, taking heard from 3 to 6.
        manager.getAchievementById("first_win").unlock();
        waitFor(() -> heard.size() == 6);

        // This call sends a second DELETE. The first came from resetAchievements, hence the
        // expected count of 2.
        manager.resetAndQueryAchievements(null, queryListener);
        waitFor(() -> results.size() == 3);
        assertEquals(2, server.count("DELETE", "/api/v3/achievements"));
        // Both were reset on the server; the objects the game holds are updated in place.
        assertFalse(collector.isUnlocked());
        assertFalse(collector.isRevealed());
        assertFalse(manager.getAchievementById("first_win").isUnlocked());
    }

    @Test
    public void anEmptyEntryInTheListIsSkipped() throws Exception {
        // The empty object is skipped, leaving first_win as the only achievement.
        server.addAchievement(new JSONObject());
        server.addAchievement(definition("first_win", "First win", 1));
        authenticateAndWaitForToken();

        SdkMain.getAchievementManager().queryAchievements(null, queryListener);
        waitFor(() -> results.size() == 1);
        assertEquals(1, SdkMain.getAchievementManager().getAchievements().size());
    }
}
