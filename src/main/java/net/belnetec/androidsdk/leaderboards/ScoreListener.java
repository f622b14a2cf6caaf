/*
 * Receives the queried scores as a list, or an error message.
 */
package net.belnetec.androidsdk.leaderboards;

import java.util.List;

public interface ScoreListener {
    void onQuerySucceeded(List<Score> scores);

    void onQueryFailed(String error);
}
