/*
 * Uploads event packs to the statistics endpoint and deletes their files once they are sent or can
 * never be sent. The constructor queues every file in the directory whose name ends in the pack
 * extension, and addEventsPack queues more. run starts one background loop that takes packs one at
 * a time, while flushSync uploads everything queued at that moment on the caller's thread. Each
 * attempt ends as success, temporary failure or permanent failure. Success and permanent failure
 * delete the file, and a temporary failure puts the pack back at the tail of the queue.
 */
package net.belnetec.androidsdk.stats;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.SdkUtils;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsUploader {
    private enum UploadPackResult {
        Success,
        TemporaryFailure,
        PermanentFailure
    }

    private BlockingQueue<EventsPackContent> _packsQueue;
    private Thread _thread;

    public EventsUploader(File dir) {
        _packsQueue = new LinkedBlockingQueue<>(loadPacks(dir));
    }

    /**
     * The marker goes behind packs already queued, so those are tried first, and a pack put back
     * after the marker is left in its file; the join may wait out the loop's 10-second sleep.
     */
    public void dispose() {
        _packsQueue.add(EventsPackContent.Null);
        try {
            _thread.join();
        } catch (InterruptedException e) {
            Log.e("_thread.join() interrupted", e);
        }
    }

    /**
     * May be called once; a second call throws.
     */
    public void run() {
        if (_thread != null) {
            throw new AssertionError("uploader already running");
        }
        _thread = new Thread(new RunLoop());
        _thread.setPriority(Thread.MIN_PRIORITY);
        _thread.start();
    }

    public void addEventsPack(EventsPackContent pack) {
        if (pack == null) {
            throw new AssertionError("pack is nil!");
        }
        // Holding the lock here and in uploadAllSync keeps an add apart from the drain there.
        synchronized (_packsQueue) {
            _packsQueue.add(pack);
        }
    }

    public void flushSync() {
        uploadAllSync();
    }

    /**
     * Runs on the caller's thread while RunLoop may be uploading another pack; packs that fail
     * temporarily are handed back to the queue rather than retried here.
     */
    private void uploadAllSync() {
        Collection<EventsPackContent> bulk = new ArrayList<>();
        synchronized (_packsQueue) {
            // drainTo takes the packs under the queue's own lock, so RunLoop's take() can't get one
            // of them as well.
            _packsQueue.drainTo(bulk);
        }
        for (EventsPackContent pack : bulk) {
            switch (uploadPackSync(pack)) {
                case Success:
                case PermanentFailure:
                    pack.deleteFile();
                    break;
                case TemporaryFailure:
                    addEventsPack(pack);
                    break;
                default:
                    throw new AssertionError("Bad upload pack result!");
            }
        }
    }

    /**
     * The API key, context and network are checked first, and any one missing gives
     * TemporaryFailure without reading the file.
     */
    private static UploadPackResult uploadPackSync(EventsPackContent pack) {
        Log.fd("Uploading events pack '%s'", pack.fileName());
        if (SdkUtils.stringIsBlank(ClientConfig.getApiKey())) {
            Log.v("Can't upload events: sdk not authenticated");
            return UploadPackResult.TemporaryFailure;
        }
        Context context = CurrentContextStorage.getAppContext();
        if (context == null) {
            Log.v("Can't upload events: no context available");
            return UploadPackResult.TemporaryFailure;
        } else if (!SdkUtils.isNetworkAvailable(context)) {
            Log.d("Can't upload events: network is not available");
            return UploadPackResult.TemporaryFailure;
        }
        String content = pack.content();
        // A pack whose file could not be read is kept for a later try.
        if (content == null) {
            return UploadPackResult.TemporaryFailure;
        }
        // Empty text counts as permanent, so the file is deleted.
        if (content.isEmpty()) {
            Log.fw("Events pack '%s' is empty", pack.fileName());
            return UploadPackResult.PermanentFailure;
        }
        try {
            JSONObject request = new JSONObject();
            // The whole array text is sent as one string value under "data", not as a nested JSON
            // array.
            request.put("data", content);
            HttpHelper.sendRequestNoAuth(-1, HttpHelper.requestPost(ClientConfig.getStatisticsUrl(), request, true));
        } catch (ServerSideException e) {
            Log.e("Error while uploading events pack '" + pack.fileName() + "':", e);
            long httpCode = e.getStatusCode();
            // Example: 400 or 404 give PermanentFailure and the pack is deleted; 401 and 403 count
            // as temporary, like a missing API key above; 500, 503 or any other code outside 4xx
            // are retried.
            if (httpCode >= 400L && httpCode < 500L) {
                if (httpCode == HttpStatus.SC_UNAUTHORIZED || httpCode == HttpStatus.SC_FORBIDDEN) {
                    return UploadPackResult.TemporaryFailure;
                }
                return UploadPackResult.PermanentFailure;
            } else {
                return UploadPackResult.TemporaryFailure;
            }
        } catch (JSONException e) {
            Log.e("Error while uploading events pack '" + pack.fileName() + "':", e);
            return UploadPackResult.PermanentFailure;
        } catch (IOException e) {
            Log.e("Error while uploading events pack '" + pack.fileName() + "':", e);
            return UploadPackResult.TemporaryFailure;
        }
        Log.fd("Uploading events pack '%s' complete with no errors", pack.fileName());
        return UploadPackResult.Success;
    }

    /**
     * No file is read here; each pack's text is loaded when it is uploaded, and a missing
     * directory gives an empty queue.
     */
    private static Collection<EventsPackContent> loadPacks(File dir) {
        Log.fd("Loading saved events from '%s'", dir.getPath());
        List<EventsPackContent> result = new ArrayList<>();
        if (dir.isDirectory()) {
            File files[] = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(EventsPack.EventPackExtension);
                }
            });
            for (File file : files) {
                EventsPackContent content = EventsPackContent.createFromFile(file);
                if (content != null) {
                    result.add(content);
                    Log.fv("Events pack found: %s", content.fileName());
                }
            }
            Log.fv("%d events packs found", result.size());
        } else {
            Log.fe("Directory %s is not exists", dir);
        }
        return result;
    }

    private class RunLoop implements Runnable {
        @Override
        public void run() {
            Log.d("Launching events uploader");
            try {
                for (;;) {
                    EventsPackContent pack = _packsQueue.take();
                    // The marker is compared by identity, so only the shared Null instance stops
                    // the loop.
                    if (pack == EventsPackContent.Null) {
                        break;
                    }
                    UploadPackResult uploadResult = uploadPackSync(pack);
                    switch (uploadResult) {
                        case Success:
                        case PermanentFailure:
                            pack.deleteFile();
                            break;
                        case TemporaryFailure:
                            addEventsPack(pack);
                            // With a single pack failing temporarily, it is taken again about
                            // every 10 seconds.
                            Thread.sleep(10000);
                            break;
                        default:
                            throw new AssertionError("Bad upload pack result!");
                    }
                }
            } catch (InterruptedException e) {
                Log.w("Tasks queue was interrupted on consumer side", e);
            }
        }
    }
}
