package net.belnetec.androidsdk.competitions;

import java.util.Date;

/**
 * Provides access to the competitions info.
 */
public interface Competition {
    
    /**
     * Get the Id of this competition.
     */
    String getId();
    
    /**
     * Get the display name of this competition.
     */
    String getDisplayName();
    
    /**
     * Get the Id of the leaderboard associated with this competition.
     */
    String getLeaderboardId();
    
    /**
     * Get the number of the current period.
     */
    int getPeriod();
    
    /**
     * Get the ending date of the current period.
     */
    Date getPeriodEndingDate();
    
    /**
     * Get the remaining time of the current period.
     */
    int getPeriodRemainingTime();
    
    /**
     * Get all competition stages.
     */
    CompetitionStage[] getStages();
}
