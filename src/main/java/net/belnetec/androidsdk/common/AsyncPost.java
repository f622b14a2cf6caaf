/*
 * Sends a POST or PATCH with a JSON body on the shared RequestExecutor and reports only success or
 * failure, with no response value passed on. startRequest creates a Handler on the calling thread,
 * so the caller needs a Looper, and both callbacks are posted back to that thread. Subclasses
 * implement onSuccess and onFailure, and may override isCancelled to drop the outcome.
 */
package net.belnetec.androidsdk.common;

import android.os.Handler;

import java.io.IOException;

import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import okhttp3.Request;

import org.json.JSONObject;

public abstract class AsyncPost
{
    public AsyncPost(AccountImpl account)
    {
        mId = -1;
        mAccount = account;
    }

    public AsyncPost(AccountImpl account, int id)
    {
        mId = id;
        mAccount = account;
    }

    public void startPost(String url, JSONObject json)
    {
        startRequest(HttpHelper.requestPost(url, json));
    }

    public void startPatch(String url, JSONObject json)
    {
        startRequest(HttpHelper.requestPatch(url, json));
    }

    private void startRequest(final Request.Builder request)
    {
        final Handler handler = new Handler();

        RequestExecutor.instance().execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Any exception from sending, including a ServerSideException, goes straight
                    // to onFailure; unlike AsyncRequest, there is no retry on 503.
                    executeRequestSync(request);

                    // isCancelled is checked on the worker thread after the request completes;
                    // when it returns true, neither callback runs.
                    if (!isCancelled())
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onSuccess();
                            }
                        });
                    }
                }
                catch (final Exception ex)
                {
                    if (!isCancelled())
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onFailure(ex);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Passed unchanged to HttpHelper.sendRequest; the constructor without an id sets it to -1.
     */
    private int mId;
    private AccountImpl mAccount;

    protected void executeRequestSync(Request.Builder request) throws IOException, ServerSideException
    {
        HttpHelper.sendRequest(mId, request, mAccount);
    }

    protected abstract void onSuccess();
    protected abstract void onFailure(Exception ex);

    protected boolean isCancelled()
    {
        return false;
    }
}
