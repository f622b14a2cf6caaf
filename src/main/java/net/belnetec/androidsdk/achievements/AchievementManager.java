/*
 * Contract for querying and resetting an account's achievements, each call answering through a
 * listener. It also offers lookups of all achievements or one by id, and a listener for changes to
 * them.
 */
package net.belnetec.androidsdk.achievements;

import java.util.Collection;
import java.util.UUID;

import net.belnetec.androidsdk.common.AsyncTaskListener;

public interface AchievementManager {
    void queryAchievements(UUID account, QueryAchievementsListener listener);

    Collection<Achievement> getAchievements();

    Achievement getAchievementById(String achievementId);

    void setAchievementListener(AchievementListener listener);

    void resetAndQueryAchievements(UUID account, QueryAchievementsListener listener);

    void resetAchievements(UUID account, AsyncTaskListener listener);
}
