/*
 * Keeps a cache of achievements keyed by id and refreshes it from the server on background
 * threads. Each async method creates a Handler on the calling thread, runs the HTTP request and
 * JSON parsing on a minimum-priority worker thread, then posts the results back through that
 * Handler, so cache changes and listener callbacks happen on the caller's thread. Query results
 * are merged into the cache by setAchievements. Reveal and unlock responses go through
 * onAchievementUpdated, which compares old and new state to fire listener events. Workers that
 * finish after dispose post nothing back.
 */
package net.belnetec.androidsdk.achievements;

import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default implementation of achievement system
 */
public class AchievementManagerImpl implements AchievementManager {
    
    /**
     * Hashtable gives synchronized access from any thread. Entries are created once and afterwards
     * only have their state replaced, so Achievement references handed out earlier stay current.
     */
    private Map<String, Achievement> mAchievements = new Hashtable<String, Achievement>();
    private AchievementListener mListener;
    /**
     * Read by worker threads just before they post results; nothing in this class sets it back to
     * false, so dispose is one-way.
     */
    private boolean mDisposed = false;
    
    public void dispose() {
        mDisposed = true;
    }
    
    @Override
    public void queryAchievements(UUID account, QueryAchievementsListener listener) {
        // The response is merged into the cache rather than replacing it, so achievements missing
        // from the response keep their old entries.
        queryUserAchievementsAsync(listener, SdkInternal.getAccount(account));
    }
    
    @Override
    public Collection<Achievement> getAchievements() {
        // Returns the map's live values view, not a copy: it reflects later updates and is empty
        // until a query succeeds.
        return mAchievements.values();
    }
    
    @Override
    public Achievement getAchievementById(String achievementId) {
        // Returns null for any id not yet loaded by a query.
        return mAchievements.get(achievementId);
    }
    
    @Override
    public void setAchievementListener(AchievementListener listener) {
        mListener = listener;
    }
    
    public void revealAchievement(String achievementId, AccountImpl account) {
        String url = ClientConfig.getRevealAchievementUrl(achievementId);
        // Fire-and-forget: a failure is only logged and never reported to the caller, and a
        // success is reported only through the AchievementListener.
        modifyAchievementAsync(url, account);
    }

    public void unlockAchievement(String achievementId, AccountImpl account) {
        String url = ClientConfig.getUnlockAchievementUrl(achievementId);
        modifyAchievementAsync(url, account);
    }
    
    @Override
    public void resetAndQueryAchievements(UUID account, QueryAchievementsListener listener) {
        resetAndQueryAchievementsAsync(SdkInternal.getAccount(account), listener);
    }
    
    @Override
    public void resetAchievements(UUID account, AsyncTaskListener listener) {
        resetAchievementsAsync(SdkInternal.getAccount(account), listener);
    }
    
    private void resetAchievementsAsync(final AccountImpl account, final AsyncTaskListener listener) {
        // A Handler built without a Looper argument needs the calling thread to have a Looper;
        // callbacks run on that thread.
        final Handler handler = new Handler();
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    sendReset(account);
                } catch (final Exception ex) {
                    if (!mDisposed && listener != null)
                        handler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                listener.onTaskFailed(ex.getMessage());
                            }
                        });
                    // Returning here keeps a failed reset from also reporting success. The local
                    // cache is not touched by a reset, so it holds the old states until the next
                    // query.
                    return;
                }
                if (!mDisposed && listener != null)
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            listener.onTaskSucceeded();
                        }
                    });
                
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private void resetAndQueryAchievementsAsync(final AccountImpl account, final QueryAchievementsListener listener) {
        final Handler handler = new Handler();
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                final List<AchievementState> achievementStates;
                try {
                    // The reset runs first. If it throws, no query is made and only onQueryFailed
                    // is reported.
                    sendReset(account);
                    achievementStates = getAchievementStates(account);
                } catch (final Exception ex) {
                    if (!mDisposed && listener != null)
                        handler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                listener.onQueryFailed(ex.getMessage());
                            }
                        });
                    return;
                }
                // The results are merged into the cache even when no listener was given.
                if (!mDisposed)
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            // Merges on the handler's thread, then gives the listener the live
                            // collection rather than just the states from this response.
                            setAchievements(achievementStates);
                            if (listener != null)
                                listener.onQuerySucceeded(getAchievements());
                        }
                    });
                
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
    
    
    private void sendReset(AccountImpl account) throws ClientProtocolException, IOException, ServerSideException {
        // Sends an HTTP DELETE to the reset URL; any failure propagates to the caller as an
        // exception.
        HttpHelper.sendRequest(-1, HttpHelper.requestDelete(ClientConfig.getResetAchievementsUrl()), account);
    }
    
    private void modifyAchievementAsync(final String url, final AccountImpl account) {
        final Handler handler = new Handler();
        Thread t = new Thread(new Runnable() {
            
            @Override
            public void run() {
                final AchievementState newData;
                try {
                    newData = postAchievementRequest(url, account);
                } catch (Exception e) {
                    // The URL is logged so the failing achievement and action can be identified.
                    Log.e("Can't change achievement: " + url, e);
                    return;
                }
                // A null comes from AchievementState.fromJson when the server returns an empty
                // object, and is treated as no change.
                if (newData == null)
                    return;
                
                //update data on UI thread
                if (!mDisposed)
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            onAchievementUpdated(newData);
                        }
                    });
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
    
    private void onAchievementUpdated(AchievementState newData) {
        Log.d("Achievement " + newData.mId + " updated");
        
        //update state
        AchievementImpl ach = (AchievementImpl) mAchievements.get(newData.mId);
        // Requires that a query has already cached this id, because the Hashtable get returns null
        // for unknown ids.
        AchievementState oldData = ach.getState();
        ach.setState(newData);
        
        //notify application
        if (mListener == null) {
            Log.w("Achievement listener not set!");
            return;
        }
        // Each transition fires on its own, in this order. For example, old {revealed false,
        // progress 0.5, unlocked false} and new {true, 1.0, true} fire revealed, then progress,
        // then unlocked. Progress fires only on an increase; an equal or lower value fires
        // nothing.
        if (oldData.mRevealed == false && newData.mRevealed)
            mListener.onAchievementRevealed(ach);
        if (oldData.mProgress < newData.mProgress)
            mListener.onAchievementProgressUpdated(ach);
        if (oldData.mUnlocked == false && newData.mUnlocked)
            mListener.onAchievementUnlocked(ach);
    }

    private AchievementState postAchievementRequest(String url, AccountImpl account) throws ClientProtocolException,
            IOException, ServerSideException, JSONException {
        // Posts an empty JSON object as the body; the response body is parsed as the achievement's
        // new state.
        String json = HttpHelper.sendRequest(-1, HttpHelper.requestPost(url, new JSONObject()), account);
        JSONObject jsonObj = new JSONObject(json);
        return AchievementState.fromJson(jsonObj);
    }

    private void queryUserAchievementsAsync(final QueryAchievementsListener listener, final AccountImpl account) {
        final Handler handler = new Handler();
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                final List<AchievementState> achievementStates;
                try {
                    achievementStates = getAchievementStates(account);
                } catch (final Exception ex) {
                    if (!mDisposed && listener != null)
                        handler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                listener.onQueryFailed(ex.getMessage());
                            }
                        });
                    return;
                }
                if (!mDisposed)
                    handler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            setAchievements(achievementStates);
                            if (listener != null)
                                listener.onQuerySucceeded(getAchievements());
                        }
                    });
                
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private List<AchievementState> getAchievementStates(AccountImpl account) throws ClientProtocolException, IOException,
            ServerSideException, JSONException {
        // The GET response is expected to be a JSON array of achievement objects.
        String json = HttpHelper.sendRequest(-1, HttpHelper.requestGet(ClientConfig.getQueryAchievementsUrl()), account);
        return parseJson(json);
    }
    
    private List<AchievementState> parseJson(String jsonReq) throws JSONException {
        JSONArray jsonAchievements;
        try {
            jsonAchievements = new JSONArray(jsonReq);
        } catch (JSONException e) {
            Log.e("Can't parse json: " + jsonReq, e);
            // Logs the raw response, then rethrows so the worker reports onQueryFailed.
            throw e;
        }
        List<AchievementState> achList = new ArrayList<AchievementState>(); 
        for (int i = 0; i < jsonAchievements.length(); i++) {
            JSONObject jsonObj = jsonAchievements.getJSONObject(i);
            AchievementState achState = AchievementState.fromJson(jsonObj);
            // Empty objects, for which fromJson returns null, are skipped rather than failing the
            // whole list.
            if (achState != null)
                achList.add(achState);
        }
        return achList;
    }

    /**
     * Creates or updates achievements in global collection
     */
    private void setAchievements(List<AchievementState> states) {
        for (AchievementState state : states) {
            updateAchievementState(state);
        }
    }
    
    /**
     * Reuses an existing wrapper so earlier references see the new state. The id is the key, so if
     * one response repeats an id, the last state wins.
     */
    private AchievementImpl updateAchievementState(AchievementState state) {
        AchievementImpl ach = (AchievementImpl) mAchievements.get(state.mId); 
        if (ach != null)
            ach.setState(state);
        else {
            ach = new AchievementImpl(state);
            mAchievements.put(state.mId, ach);
        }
        return ach;
    }
}
