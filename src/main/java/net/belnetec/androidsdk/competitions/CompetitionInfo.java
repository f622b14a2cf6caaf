package net.belnetec.androidsdk.competitions;

import java.util.Date;

/**
 * Provides access to the short competitions info.
 */
public interface CompetitionInfo {

    /**
     * Get the Id of this competition.
     */
    String getId();
    
    /**
     * Get the display name of this competition.
     */
    String getDisplayName();
    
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
     * Get the ending date of the current stage.
     */
    Date getStageEndingDate();
    
    /**
     * Get the remaining time of the current stage.
     */
    int getStageRemainingTime();
}
