/*
 * Downloads the remote content list for an account on a low-priority background thread, and looks
 * up single content items by title on the shared RequestExecutor. Results reach listeners through
 * a Handler created on the calling thread. queryContentList registers its listener and starts a
 * thread only if none is alive, so a listener added while a download runs gets that download's
 * result. Each outcome notifies every registered listener once and then clears them. The last
 * successful list is kept under mSync for getContentList. dispose only suppresses later callbacks
 * and does not stop work already running.
 */
package net.belnetec.androidsdk.rcontent;

import android.os.Handler;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.RequestExecutor;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceListDownloader {
    /**
     * Thread of the current list download; checked with isAlive so overlapping requests share one
     * download.
     */
    private Thread mBackgroundThread;

    /**
     * Read by background work just before posting callbacks; after it is set, results are still
     * stored but no listener is called.
     */
    private boolean mDisposed = false;
    /**
     * One-shot listeners for the running or next list download, guarded by synchronizing on the
     * list itself.
     */
    private List<ListDownloadFinishedListener> mListeners;
    /**
     * Last successfully parsed list; null until the first download succeeds.
     */
    private List<ContentImpl> mContentInfoList;
    private Object mSync = new Object();


    public ResourceListDownloader() {
        mListeners = new ArrayList<ListDownloadFinishedListener>();
        Log.i("ResourceListDownloader created");
    }

    public void dispose() {
        Log.i("ResourceListDownloader disposed");
        mDisposed = true;
    }

    /**
     * A null listener still starts or joins a download; the result is then only kept for
     * getContentList.
     */
    public void queryContentList(AccountImpl account, ListDownloadFinishedListener listener) {
        if (listener != null) {
            addDownloadListener(listener);
        }

        // The listener added above is not lost here: it is notified when the running thread
        // finishes.
        if(mBackgroundThread != null && mBackgroundThread.isAlive()) {
            Log.w("Async downloading already started");
            return;
        }

        startProcess(account);
    }


    /**
     * Independent of mBackgroundThread, so calls may overlap each other and a list download; the
     * listener gets either the parsed item or the exception message.
     */
    public void queryContentInfo(
            final String title,
            final AccountImpl account,
            final ContentInfoQueryListener listener) {

        Log.d("Start downloading content list asynchronously");

        // new Handler() binds to the calling thread's Looper, so the caller must have one and
        // callbacks run on that thread.
        final Handler handler = new Handler();

        RequestExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                final ContentImpl contentInfoImpl;
                try {
                    contentInfoImpl = downloadAndParseContentByTitle(title, account);
                }
                catch (final Exception ex) {
                    // Disposal is checked only at posting time; a dispose after the post does not
                    // cancel the callback.
                    if(!mDisposed && listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.queryFailed(ex.getMessage());
                            }
                        });
                    }
                    return;
                }

                if(!mDisposed && listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.querySucceeded(contentInfoImpl);
                        }
                    });
                }
            }
        });
    }

    /**
     * Must run on a thread with a Looper, because results are posted back through the Handler
     * created here.
     */
    private void startProcess(final AccountImpl account) {
        Log.d("Start downloading content list asynchronously");

        final Handler handler = new Handler();

        mBackgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final List<ContentImpl> contents;
                try {
                    contents = downloadAndParseContentList(account);
                }
                catch (final Exception ex) {
                    if(!mDisposed) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDownloadFailed(ex);
                            }
                        });
                    }
                    return;
                }

                // Stored before the disposed check, so getContentList reflects the download even
                // after dispose.
                setAllContentInfo(contents);

                if(!mDisposed) {
                    // The array is built on the worker thread, so listeners receive a snapshot
                    // rather than the stored list.
                    final Content[] contentInfoArr = contents.toArray(new Content[0]);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyDownloadSucceeded(contentInfoArr);
                        }
                    });

                }
            }
        });

        mBackgroundThread.setPriority(Thread.MIN_PRIORITY);
        mBackgroundThread.start();
    }

    private void notifyDownloadSucceeded(Content[] content) {
        Log.d("Remote content list download succeeded!");

        // Clearing after notifying makes listeners one-shot; a later queryContentList must
        // register again.
        synchronized (mListeners) {
            for(ListDownloadFinishedListener listener : mListeners) {
                listener.onDownloadSucceeded(content);
            }
            mListeners.clear();
        }
    }

    private void notifyDownloadFailed(Exception ex) {
        Log.e("Remote content list download failed", ex);

        synchronized (mListeners) {
            for(ListDownloadFinishedListener listener : mListeners) {
                listener.onDownloadFailed(ex.getMessage());
            }
            mListeners.clear();
        }
    }

    private void addDownloadListener(ListDownloadFinishedListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
            Log.d("Resource list download listener added. Total listeners: " + mListeners.size());
        }
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<ContentImpl> getContentList() {
        synchronized (mSync) {
            return mContentInfoList;
        }
    }

    private void setAllContentInfo(List<ContentImpl> value) {
        synchronized (mSync) {
            mContentInfoList = value;
        }
    }


    private static List<ContentImpl> downloadAndParseContentList(AccountImpl account) throws IOException, ServerSideException, JSONException, ParseException {
        return ContentImpl.parseContentInfoList(requestContentList(account));
    }

    private static String requestContentList(AccountImpl account) throws IOException, ServerSideException {
        // Plain GET on the configured list URL, sent with the account's credentials through
        // HttpHelper.
        return HttpHelper.sendRequest(-1, HttpHelper.requestGet(ClientConfig.getRemoteContentUrl()), account);
    }

    private static ContentImpl downloadAndParseContentByTitle(String title, AccountImpl account) throws IOException, ServerSideException, JSONException, ParseException {
        String info = requestContentInfoByTitle(title, account);

        return ContentImpl.fromJson(new JSONObject(info));
    }

    private static String requestContentInfoByTitle(String title, AccountImpl account) throws IOException, ServerSideException {
        // The title is appended unchanged to the single-item URL.
        return HttpHelper.sendRequest(-1, HttpHelper.requestGet(ClientConfig.getSingleRemoteContentUrl() + title), account);
    }
}
