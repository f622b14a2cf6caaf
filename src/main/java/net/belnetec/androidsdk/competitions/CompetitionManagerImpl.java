/*
 * Runs competition queries through AsyncRequest and AsyncRequestArray subclasses. Each call wraps
 * the user listener in a proxy tied to a QueryLogger, overrides parseJson to build CompetitionImpl
 * or CompetitionInfoImpl, and starts a GET with a retry delay. Only the list query keeps its
 * result, in _competitions; the single-competition and info queries hand their result straight to
 * the listener. Each request's isCancelled returns the dispose flag.
 */
package net.belnetec.androidsdk.competitions;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.common.AsyncRequest;
import net.belnetec.androidsdk.common.AsyncRequestArray;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.AsyncTaskListenerProxy;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListenerProxy;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.QueryLogger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CompetitionManagerImpl implements CompetitionManager {

    /**
     * Null until the first successful list query; each later success replaces it as a whole.
     */
    private CompetitionImpl[] _competitions;
    /**
     * The same value is passed as the retry delay to every startGet call in this class.
     */
    private final float RetryDelay = 10f;
    private boolean _disposed = false;
    
    public void dispose() {
        _disposed = true;
    }
    
    @Override
    public Competition[] getPlayerCompetitions() {
        return _competitions;
    }
    
    @Override
    public void queryPlayerCompetitions(UUID account, AsyncTaskListener userlistener) {
        final QueryLogger logger = new QueryLogger("Query competitions list");
        final AsyncTaskListenerProxy listener = new AsyncTaskListenerProxy(userlistener, logger);
        AsyncRequestArray<Competition> task = new AsyncRequestArray<Competition>(SdkInternal.getAccount(account),
                logger.getId()) {

            @Override
            protected void onSuccess(List<Competition> result) {
                // The array's element type is CompetitionImpl, which holds because parseJson here
                // only builds CompetitionImpl objects.
                _competitions = result.toArray(new CompetitionImpl[0]);
                listener.onTaskSucceeded();
            }

            @Override
            protected void onFailure(Exception e) {
                // The list query passes the exception itself, while the other two queries pass
                // only its localized message.
                listener.onTaskFailed(e);
            }

            @Override
            protected Competition parseJson(JSONObject json) throws JSONException, ParseException {
                // An empty JSON object maps to null instead of a competition.
                return (json.length() == 0) ? null : new CompetitionImpl(json);
            }
            
            @Override
            protected boolean isCancelled() {
                return _disposed;
            }
        };
        task.startGet(ClientConfig.getQueryCompetitionsListUrl(), RetryDelay);
    }

    @Override
    public void queryCompetition(String competitionId, int period, UUID account, AsyncTaskWithResultListener<Competition> userListener) {
        final QueryLogger logger = new QueryLogger("Query competition '" + competitionId + "' for period '" + period + "'");
        final AsyncTaskWithResultListenerProxy<Competition> listener = new AsyncTaskWithResultListenerProxy<Competition>(userListener, logger);
        // Validation fails through the proxy inside this call, before any request is made, so the
        // failure callback runs on the caller's thread.
        if (competitionId == null || competitionId.length() == 0) {
            listener.onTaskFailed("Competition id is empty");
            return;
        }          
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        // A negative period omits the parameter. For example, -1 sends no "period", while 3 sends
        // period=3.
        if (period >= 0) {
            params.add(new BasicNameValuePair("period", Integer.toString(period)));
        }        
        AsyncRequest<Competition> task = new AsyncRequest<Competition>(SdkInternal.getAccount(account), logger.getId()) {

            @Override
            protected void onSuccess(Competition result) {
                listener.onTaskSucceeded(result);
            }

            @Override
            protected void onFailure(Exception e) {
                listener.onTaskFailed(e.getLocalizedMessage());
            }
            
            @Override
            protected Competition parseJson(JSONObject json) throws JSONException, ParseException {
                return (json.length() == 0) ? null : new CompetitionImpl(json);
            }
            
            @Override
            protected boolean isCancelled() {
                return _disposed;
            }
        };
        task.startGet(ClientConfig.getQueryCompetitionUrl(competitionId), params, RetryDelay);
    }
    
    @Override
    public void queryCompetitionInfo(String competitionId, UUID account, AsyncTaskWithResultListener<CompetitionInfo> userListener) {
        final QueryLogger logger = new QueryLogger("Query competition info for '" + competitionId + "'");
        final AsyncTaskWithResultListenerProxy<CompetitionInfo> listener = new AsyncTaskWithResultListenerProxy<CompetitionInfo>(userListener, logger);
        if (competitionId == null || competitionId.length() == 0) {
            listener.onTaskFailed("Competition id is empty");
            return;
        }
        AsyncRequest<CompetitionInfo> task = new AsyncRequest<CompetitionInfo>(SdkInternal.getAccount(account), logger.getId()) {

            @Override
            protected void onSuccess(CompetitionInfo result) {
                listener.onTaskSucceeded(result);
            }

            @Override
            protected void onFailure(Exception e) {
                listener.onTaskFailed(e.getLocalizedMessage());
            }
            
            @Override
            protected CompetitionInfo parseJson(JSONObject json) throws JSONException, ParseException {
                return (json.length() == 0) ? null : new CompetitionInfoImpl(json);
            }
            
            @Override
            protected boolean isCancelled() {
                return _disposed;
            }
        };
        // Only the id, carried in the URL, selects the competition; no query parameters are sent.
        task.startGet(ClientConfig.getQueryCompetitionInfoUrl(competitionId), RetryDelay);
    }
}
