/*
 * Writes events one by one into a new JSON-array file and also keeps them in memory, so a finished
 * pack can be handed on as an EventsPackContent. Callers put Task objects on _tasksQueue. One
 * low-priority thread, started by the constructor, runs those tasks in order, so every file write
 * and every change to _content, _outputStream and _streamJustOpened happens on that thread. The
 * file is opened on the first event: "[" goes before the first object, "," before each later one,
 * and "]" when the pack closes. closeAsync queues the last task, which ends the thread; closeSync
 * also waits for that and returns the content.
 */
package net.belnetec.androidsdk.stats;

import android.util.JsonWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.belnetec.androidsdk.common.JsonWriterHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.LogLevel;
import net.belnetec.androidsdk.common.TieWriter;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventsPack {
    private static final String CloseBracket = "]";
    private static final String Comma = ",";
    private static final String OpenBracket = "[";
    public static final String EventPackExtension = "pack";

    private File _file;
    /**
     * Set once opening the file throws; getStream then stops retrying and returns null for the
     * rest of the pack.
     */
    private boolean _streamOpenFailed;
    /**
     * Set on the caller's thread and only guards against a second close; addEvent does not read
     * it.
     */
    private boolean _closed;
    private OutputStreamWriter _outputStream;
    private JSONArray _content = new JSONArray();
    /**
     * Filled by the close task; closeSync reads it after join, which makes that write visible to
     * the caller.
     */
    private EventsPackContent _closedPackContent;
    private Thread _thread;
    private BlockingQueue<Task> _tasksQueue = new LinkedBlockingQueue<>();
    /**
     * Counted on the caller's thread when an event is queued, before it is written, and only for
     * events whose toJson is non-null.
     */
    private int _eventsCount;
    /**
     * True between opening the file and writing the first object, so writeDataTo emits the opening
     * bracket instead of a comma.
     */
    private boolean _streamJustOpened;

    public int eventsCount() { return _eventsCount; }

    public String filePath() {
        return _file.getPath();
    }

    public String fileName() {
        return _file.getName();
    }

    public static interface CloseCompletionHandler {
        void onComplete(EventsPackContent data);
    }

    public static interface AddEventCompletionHandler {
        void onComplete(boolean success, Event event);
    }

    /**
     * Picks a fresh name under rootDir but does not create the file, which waits for the first
     * event; it fails early if a file of that name already exists.
     */
    public static EventsPack create(File rootDir) throws IOException {
        if (rootDir == null) {
            throw new AssertionError("rootDir is null!");
        }
        File packFile = new File(rootDir, generateFileName());
        if (packFile.exists()) {
            throw new IOException("File " + packFile.getPath() + " already exists!");
        }
        return new EventsPack(packFile);
    }

    private EventsPack(File packFile) {
        _file = packFile;
        // The thread blocks on the queue until a task arrives and ends only after the close task
        // has run.
        _thread = new Thread(new TaskExecutor());
        _thread.setPriority(Thread.MIN_PRIORITY);
        _thread.start();
    }

    public void addEvent(final Event event) {
        if (event == null) {
            throw new AssertionError("event is null");
        }
        Log.fv("Adding event '%s' [%s] to %s", event.name(), event.id(), fileName());
        // Serialised on the caller's thread; an event whose toJson returns null is dropped without
        // being counted.
        final JSONObject data = event.toJson();
        if (data != null) {
            _eventsCount++;
            _tasksQueue.add(new Task() {
                @Override
                public boolean run() {
                    try {
                        OutputStreamWriter stream = getStream();
                        if (stream != null) {
                            writeDataTo(data, stream, _streamJustOpened);
                            _streamJustOpened = false;
                        }
                    } catch (IOException e) {
                        Log.e("Error while writing event '" + event.id() + "' to file " + fileName(), e);
                    }
                    // Kept in memory even when the file could not be opened or written, so the
                    // closed pack's content still holds this event.
                    appendDataTo(data, _content);
                    return true;
                }
            });
        }
    }

    /**
     * Unlike addEvent, the event reaches _content only when it was written to the file, and
     * completionHandler runs on the executor thread with that result; for a null toJson it runs at
     * once on the caller's thread with false.
     */
    public void addEvent(final Event event, final AddEventCompletionHandler completionHandler) {
        if (event == null) {
            throw new AssertionError("event is null");
        }
        Log.fv("Adding event '%s' [%s] to %s", event.name(), event.id(), fileName());
        final JSONObject data = event.toJson();
        if (data != null) {
            _eventsCount++;
            _tasksQueue.add(new Task() {
                @Override
                public boolean run() {
                    boolean success = false;
                    try {
                        OutputStreamWriter stream = getStream();
                        if (stream != null) {
                            writeDataTo(data, stream, _streamJustOpened);
                            _streamJustOpened = false;
                            appendDataTo(data, _content);
                            success = true;
                        }
                    } catch (IOException e) {
                        Log.e("Error while writing event '" + event.id() + "' to file " + fileName(), e);
                    }
                    if (completionHandler != null) {
                        completionHandler.onComplete(success, event);
                    }
                    return true;
                }
            });
        } else if (completionHandler != null) {
            completionHandler.onComplete(false, event);
        }
    }

    /**
     * The close task runs after every event queued before it, writes the closing bracket, closes
     * the file and builds the content from _content rather than from the file.
     */
    public void closeAsync(final CloseCompletionHandler completionHandler) {
        if (_closed) {
            throw new AssertionError("events pack already closed!");
        }
        Log.fv("Closing %s ...", fileName());
        _closed = true;
        _tasksQueue.add(new Task() {
            @Override
            public boolean run() {
                if (_outputStream != null) {
                    // try-with-resources closes the writer even when writing the bracket fails,
                    // and _outputStream is cleared either way, so a later sync skips it.
                    try (OutputStreamWriter stream = _outputStream) {
                        stream.write(CloseBracket);
                    } catch (IOException e) {
                        Log.e("Error while closing event pack file " + fileName(), e);
                    }
                }
                _outputStream = null;
                Log.fv("%s closed", fileName());
                _closedPackContent = EventsPackContent.createWithData(_content, _file);
                if (completionHandler != null) {
                    completionHandler.onComplete(_closedPackContent);
                }
                return false; // stop execution loop
            }
        });
    }

    /**
     * Blocks until the executor thread has run every queued task and ended, then returns what the
     * close task built; after closeAsync it throws, because _closed is already set.
     */
    public EventsPackContent closeSync() {
        closeAsync(null);
        try {
            _thread.join();
        } catch (InterruptedException e) {
            Log.e("_thread.join() interrupted", e);
        }
        if (_closedPackContent == null) {
            throw new AssertionError("_raw\u0421ontent is null!");
        }
        return _closedPackContent;
    }

    /**
     * Runs on the caller's thread and does nothing before the first event opens the file or after
     * close.
     */
    public void sync() {
        try {
            if (_outputStream != null) {
                _outputStream.flush();
            }
        } catch (IOException e) {
            Log.fw("Error while syncing pack %s: %s", fileName(), e);
        }
    }

    /**
     * With verbose logging on, output is tied to a StringWriter so the same text can be logged;
     * the JsonWriter is left open, because closing it would also close the file writer shared by
     * later events.
     */
    private void writeDataTo(JSONObject data, Writer fw, boolean firstObject) throws IOException {
        fw.write(firstObject ? OpenBracket : Comma);
        StringWriter strWriter = null;
        if (Log.checkLogLevel(LogLevel.Verbose)) {
            strWriter = new StringWriter();
            fw = new TieWriter(fw, strWriter);
        }
        JsonWriter writer = new JsonWriter(fw);
        JsonWriterHelper.writeJsonObject(data, writer);
        if (strWriter != null) {
            Log.fv("Writing data to %s:\n%s", fileName(), strWriter.toString());
        }
        fw.flush();
    }

    private static void appendDataTo(JSONObject data, JSONArray array) {
        array.put(data);
    }

    /**
     * Opens the file on first use only; after a failure it keeps returning null, so events then
     * live only in memory, or are reported as failed when a handler is given.
     */
    private OutputStreamWriter getStream() throws IOException {
        if (_outputStream == null && !_streamOpenFailed) {
            try {
                _outputStream = openStream(_file);
                _streamJustOpened = true;
                Log.fv("Events pack file %s created", _file.getAbsolutePath());
            } catch (Exception e) {
                Log.e("Can't open event pack " + fileName(), e);
                _streamOpenFailed = true;
            }
        }
        return _outputStream;
    }

    private static OutputStreamWriter openStream(File packFile) throws IOException {
        if (packFile == null) {
            throw new AssertionError("file is null!");
        }
        // Refuses to reuse an existing file; the IOException is caught in getStream.
        if (packFile.exists()) {
            throw new IOException("File " + packFile.getPath() + " already exists!");
        }
        return new FileWriter(packFile);
    }

    /**
     * A name is the 14-digit UTC timestamp, a dash, a random UUID and ".pack"; the UUID keeps two
     * packs made in the same second apart.
     */
    private static String generateFileName() {
        DateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        timeStampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String ts = timeStampFormat.format(new Date());
        String uuid = UUID.randomUUID().toString();
        return String.format("%s-%s.%s", ts, uuid, EventPackExtension);
    }

    private class TaskExecutor implements Runnable {
        @Override
        public void run() {
            for (;;) {
                try {
                    // Each task's return value decides whether the loop goes on; only the close
                    // task returns false.
                    if (!_tasksQueue.take().run()) {
                        return;
                    }
                } catch (InterruptedException e) {
                    Log.e("TaskExecutor thread interrupted", e);
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private interface Task {
        boolean run();
    }
}
