/*
 * Declares three async competition queries that select an account by UUID and report through
 * listeners, plus a getter for the competitions stored by the last list query.
 */
package net.belnetec.androidsdk.competitions;

import java.util.UUID;

import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;

public interface CompetitionManager {
    
    Competition[] getPlayerCompetitions();
    
    void queryPlayerCompetitions(UUID account, AsyncTaskListener listener);
    
    void queryCompetition(String competitionId, int period, UUID account, AsyncTaskWithResultListener<Competition> listener);
    
    void queryCompetitionInfo(String competitionId, UUID account, AsyncTaskWithResultListener<CompetitionInfo> listener);
}
