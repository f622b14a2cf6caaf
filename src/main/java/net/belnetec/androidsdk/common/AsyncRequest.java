/*
 * Sends an HTTP request that returns one JSON object, on the shared RequestExecutor, and turns it
 * into T through the subclass's parseJson on the worker thread. The result or error is posted to a
 * Handler created on the thread that called startRequest. A ServerSideException with status 503 is
 * retried after mRetryDelay seconds when that delay is zero or more; every other error goes to
 * onFailure. isCancelled is checked on the worker once the attempt ends, and true suppresses every
 * callback and retry.
 */
package net.belnetec.androidsdk.common;

import android.os.Handler;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import okhttp3.Request;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AsyncRequest<T>
{
    public AsyncRequest(AccountImpl account)
    {
        mId = -1;
        mAccount = account;
    }

    public AsyncRequest(AccountImpl account, int id)
    {
        mId = id;
        mAccount = account;
    }

    public void startGet(String url)
    {
        // Leaves mRetryDelay unchanged, which is -1 on a new object, so by default a 503 is not
        // retried.
        startRequest(HttpHelper.requestGet(url));
    }

    public void startGet(String url, float retryDelay)
    {
        mRetryDelay = retryDelay;
        startRequest(HttpHelper.requestGet(url));
    }

    public void startGet(String url, List<? extends NameValuePair> params)
    {
        // -1 turns retry off for this call.
        startGet(url, params, -1);
    }

    public void startGet(String url, List<? extends NameValuePair> params, float retryDelay)
    {
        mRetryDelay = retryDelay;
        startRequest(HttpHelper.requestGet(url, params));
    }

    public void startPost(String url, JSONObject json)
    {
        startRequest(HttpHelper.requestPost(url, json));
    }

    public void startPath(String url, JSONObject json)
    {
        startRequest(HttpHelper.requestPatch(url, json));
    }

    public void startRequest(final Request.Builder request)
    {
        final Handler handler = new Handler();

        RequestExecutor.instance().execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // JSON, parse and client-side errors from parseJson also land in the catch
                    // below, alongside network and server errors.
                    final T result = executeRequestSync(request);

                    if (!isCancelled())
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onSuccess(result);
                            }
                        });
                    }
                }
                catch (final Exception ex)
                {
                    if (!isCancelled())
                    {
                        // Retry after a delay when the service is unavailable
                        if (ex.getClass() == ServerSideException.class
                            && ((ServerSideException)ex).getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE
                            && mRetryDelay >= 0)
                        {
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Runs on the handler's thread, so the new attempt creates its
                                    // Handler there and its callbacks stay on the same thread.
                                    startRequest(request);
                                }
                            }, (int)(mRetryDelay * 1000));
                        }
                        else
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
            }
        });
    }

    private int mId;
    private AccountImpl mAccount;
    /**
     * In seconds; any negative value disables the 503 retry. startPost and startPath leave it
     * unchanged.
     */
    private float mRetryDelay = -1;

    protected T executeRequestSync(Request.Builder request)
        throws IOException, ServerSideException, JSONException, ParseException, ClientSideException
    {
        String json = HttpHelper.sendRequest(mId, request, mAccount);
        return parseJson(new JSONObject(json));
    }

    protected abstract T parseJson(JSONObject json)
        throws JSONException, ParseException, ClientSideException;

    protected abstract void onSuccess(T value);

    protected abstract void onFailure(Exception ex);

    protected boolean isCancelled()
    {
        return false;
    }
}
