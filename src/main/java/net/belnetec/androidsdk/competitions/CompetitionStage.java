package net.belnetec.androidsdk.competitions;

import java.util.Date;

/**
 * Provides access to the competition stage info.
 */
public interface CompetitionStage {
    
    /**
     * Get the number of the stage.
     */
    int getNumber();
    
    /**
     * Specifies whether the player won this stage.
     */
    boolean isWon();
    
    /**
     * Get the player rank in this stage.
     */
    int getPlayerRank();
    
    /**
     * Get the player score on this stage.
     */
    int getPlayerScore();
    
    /**
     * Get the rank requited to win this stage.
     */
    int getRequiredRank();
    
    /**
     * Get the score requited to win this stage.
     */
    int getRequiredScore();
    
    /**
     * Get the size of players group.
     */
    int getPlayersCount();
    
    /**
     * Get stage creation date.
     */
    Date getCreationDate();
    
    /**
     * Get stage ending date.
     */
    Date getEndingDate();
    
    /**
     * Get the winning date.
     */
    Date getWinningDate();
    
    /**
     * Get the reamining stage time.
     */
    int getRemainingTime();
    
    /**
     * Specifies whether the player passed to the next stage.
     */
    boolean passedToNextStage();
    
    /**
     * Specifies whether the result is ready.
     */
    boolean resultsAreReady();
}
