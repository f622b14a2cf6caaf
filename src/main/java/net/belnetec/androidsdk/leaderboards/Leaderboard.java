/*
 * One leaderboard's settings, read through getters: scope, start date, periods, sort order,
 * friends-only flag, safe time and time zone. Rank and score queries take a period, a competition
 * stage where one applies and an account id, and they report to a listener. getPlayerRank and
 * getScores read the values held.
 */
package net.belnetec.androidsdk.leaderboards;

import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public interface Leaderboard {
    String getIdentifier();

    String getTitle();

    TimeScope getScope();

    Date getStartDate();

    int getCurrentPeriod();

    Date getCurrentPeriodEnd();

    int getCurrentPeriodRemainingTime();

    SortOrder getSortOrder();

    boolean getFriendsOnly();

    int getSafeTime();

    TimeZone getTimeZone();

    void queryPlayerRank(int period, UUID accountId, RankListener callback);

    void queryCompetitionPlayerRank(int stage, int period, UUID accountId, RankListener callback);

    Score getPlayerRank();

    void queryScores(long fromRank, long toRank, int period, long playerRange, UUID accountId, ScoreListener callback);

    void queryCompetitionScores(int stage, long fromRank, long toRank, int period, UUID accountId, ScoreListener callback);

    Collection<Score> getScores();
}
