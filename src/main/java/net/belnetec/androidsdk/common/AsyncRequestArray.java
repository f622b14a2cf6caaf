/*
 * Follows the same request flow as AsyncRequest, but for a JSON array response: each element is
 * passed through parseJson, and the non-null results are collected into a list. The asynchronous
 * path posts callbacks and 503 retries through a Handler on the calling thread. startRequestSync
 * does the same work on the calling thread itself, blocking during the request and any retry
 * sleep, and calls the callbacks directly.
 */
package net.belnetec.androidsdk.common;

import android.os.Handler;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import okhttp3.Request;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AsyncRequestArray<T>
{
    public AsyncRequestArray(AccountImpl account)
    {
        mId = -1;
        mAccount = account;
    }

    public AsyncRequestArray(AccountImpl account, int id)
    {
        mId = id;
        mAccount = account;
    }

    public void startGet(String url)
    {
        // Passes -1 explicitly, so this overload also resets any delay set by an earlier startGet.
        startGet(url, -1);
    }

    public void startGet(String url, float retryDelay)
    {
        mRetryDelay = retryDelay;
        startRequest(HttpHelper.requestGet(url));
    }

    public void startGet(String url, List<? extends NameValuePair> params)
    {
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
                    // Parsing happens on the worker thread, so parseJson must not touch state
                    // owned by the handler's thread.
                    final List<T> result = executeRequestSync(request);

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

    /**
     * Callbacks run directly on the calling thread, and the thread is blocked for the request and
     * any retry sleeps.
     */
    public void startRequestSync(final Request.Builder request) throws InterruptedException
    {
        try
        {
            // onSuccess runs inside the try, so an exception it throws is caught below and
            // reported through onFailure.
            List<T> response = executeRequestSync(request);

            if (!isCancelled())
            {
                onSuccess(response);
            }
        }
        catch (final Exception ex)
        {
            if (!isCancelled())
            {
                if (ex.getClass() == ServerSideException.class
                        && ((ServerSideException)ex).getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE
                        && mRetryDelay >= 0)
                {
                    // Each retry nests one call deeper, and an interrupt during the sleep escapes
                    // to the caller as InterruptedException.
                    Thread.sleep((int)(mRetryDelay * 1000));
                    startRequestSync(request);
                }
                else
                {
                    onFailure(ex);
                }
            }
        }
    }

    private final int mId;
    private final AccountImpl mAccount;
    /**
     * Package-private and mutable, set by the startGet overloads; a negative value disables the
     * 503 retry.
     */
    float mRetryDelay = -1;

    protected List<T> executeRequestSync(Request.Builder request)
        throws IOException, ServerSideException, JSONException, ParseException, ClientSideException
    {
        String json = HttpHelper.sendRequest(mId, request, mAccount);

        List<T> entityList = new ArrayList<>();
        JSONArray jsonArray = new JSONArray(json);

        for (int i = 0; i < jsonArray.length(); i++)
        {
            T d = parseJson(jsonArray.getJSONObject(i));
            // Elements for which parseJson returns null are skipped. For example, a three-element
            // array whose middle element parses to null gives a two-item list in array order, and
            // an empty array gives an empty list.
            if (d != null)
                entityList.add(d);
        }

        return entityList;
    }

    protected abstract T parseJson(JSONObject json)
        throws JSONException, ParseException, ClientSideException;

    protected abstract void onSuccess(List<T> values);

    protected abstract void onFailure(Exception ex);

    protected boolean isCancelled()
    {
        return false;
    }
}
