/*
 * Receives the queried achievements, or an error message on failure.
 */
package net.belnetec.androidsdk.achievements;

import java.util.Collection;

public interface QueryAchievementsListener {
    void onQuerySucceeded(Collection<Achievement> achievements);

    void onQueryFailed(String error);
}
