/*
 * Keeps the timed events in an in-memory deque and records each change as an appended JSON entry
 * in events.journal: a full event, a diff, or a removal. File writes are queued as tasks and run
 * in order by one low-priority thread, so callers never wait on disk I/O. The constructor first
 * recovers a leftover temp file. It then replays the journal into memory and compacts it to one
 * entry per surviving event, and only after that starts the writer thread. modifyEvent only
 * records a diff; callers change the Event objects themselves. dispose queues a final close task
 * and waits for the thread to end.
 */
package net.belnetec.androidsdk.stats;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.belnetec.androidsdk.common.JsonReaderHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.LogLevel;

import org.json.JSONException;
import org.json.JSONObject;

//
// Events journal.
//

public class EventsJournal {

    /**
     * Keys of each journal entry: type holds the entry kind, flags is written only for Event
     * entries, and data holds the payload.
     */
    private static final String kType = "type";
    private static final String kFlags = "flags";
    private static final String kData = "data";
    /**
     * Suffix of the sibling file that rewriteJournal writes and tryToRestoreTmpJournal recovers.
     */
    private static final String TmpFileExt = ".tmp";

    // Events in journal
    private Deque<Event> _events = new ArrayDeque<Event>();

    // Tasks queue executor thread
    private Thread _thread;
    /**
     * Set by the writer thread when the journal cannot be opened. After that, writeToJournal
     * returns without queuing anything.
     */
    private boolean _journalOpenFailed = false; // journal file open failed
    /**
     * Unbounded queue consumed only by TaskExecutor. A task returns true to keep the loop running
     * and false to stop it.
     */
    private BlockingQueue<Task> _tasksQueue = new LinkedBlockingQueue<Task>();
    // Journal file
    private File _journalFile;
    // Journal file stream
    private FileWriter _journalStream;

    /**
    * Initializes events queue journal
    *
    * @param workDir Path to journal dir.
    */
    public EventsJournal(File workDir) {
        if (workDir == null)
            throw new AssertionError("workDir is null!");

        _journalFile = new File(workDir, "events.journal");
        // The thread is created here but started only at the end of the constructor, so the first
        // write opens the file only after rewriteJournal has replaced it.
        _thread = new Thread(new TaskExecutor());
        _thread.setPriority(Thread.MIN_PRIORITY);

        // Must run before loadJournal. If a previous run stopped after moveFile deleted the
        // journal but before the rename, only the temp file is left, and it becomes the journal
        // here.
        tryToRestoreTmpJournal(_journalFile);
        //
        // Load previosly saved events from journal to memory
        //
        _events = new ArrayDeque<Event>(loadJournal(_journalFile));
        //
        // Rewrite journal
        //
        rewriteJournal(_journalFile, _events);
        //
        // Start queue executor thread
        //
        _thread.start();
    }

    /**
    * Get events count
    */
    public int count() {
        // Reads the deque without taking the lock that addEvent and removeEvent hold.
        return _events.size();
    }

    /**
    * Get iterator.
    */
    public Iterator<Event> descendingIterator() {
        // Iterates newest first, over the live deque rather than a copy.
        return _events.descendingIterator();
    }

    /**
     * Returns the live deque; EventsAccumulator copies it into a list before looping when that
     * loop can lead to removals.
     */
    public Collection<Event> events() {
        return _events;
    }

    /**
    * Add event to journal.
    *
    * @param event An event to be saved in journal.
    */
    public void addEvent(Event event) {
        if (event == null)
            throw new AssertionError("event is null!");

        Log.fv("Add event '%s' to journal", event.id());

        // Adding and removing lock on the deque itself; the file entry is only queued afterwards,
        // so a crash before the task runs keeps the event in memory only.
        synchronized (_events) {
            _events.add(event);
        }
        writeToJournal(event.toJson(), JournalEntryType.Event, event.flags());
    }

    /**
    * Remove event from journal.
    *
    * @param event An event to be removed from journal.
    */
    public void removeEvent(Event event) {
        if (event == null)
            throw new AssertionError("event is null!");

        Log.fv("Remove event '%s' from journal", event.id());
        synchronized (_events)
        {
            _events.remove(event);
        }
        // A removal entry carries only the event id, wrapped in an EventDiff. Flags stay 0 because
        // only Event entries store them.
        writeToJournal(EventDiff.create(event.id()).toJson(), JournalEntryType.Remove, 0);
    }

    /**
    * Modify event in journal.
    *
    * @param diff Event difference to be applied.
    */
    public void modifyEvent(EventDiff diff) {
        // A null diff means there is nothing to record, so nothing is queued.
        if (diff != null){
            Log.fv("Modify event '%s' in journal", diff.id());
            writeToJournal(diff.toJson(), JournalEntryType.Diff, 0);
        }
    }

    /**
    * Flush data to the file
    */
    public void sync() {
        // Runs on the caller's thread and does nothing until the writer thread has opened the
        // stream; writeToFile already flushes after every entry.
        try {
            if (_journalStream != null) {
                _journalStream.flush();
            }
        } catch (IOException e) {
            Log.fw("Error while syncing journal file: %s", e);
        }
    }

    /**
    * Release all resources.
    */
    public void dispose() {

        try{
            if (_thread != null) {
                // The close is queued behind every pending write so those entries reach the file
                // first. Its false result ends the executor loop.
                _tasksQueue.add(new Task() {
                    @Override
                    public boolean run() {
                        //
                        // Close journal file in tasks queue to be sure that it's closed in a last task of the queue
                        //
                        try {
                            if (_journalStream != null)
                                _journalStream.close();
                        } catch (IOException e) {
                            Log.fw("Error while closing journal file: %s", e);
                        }
                        return false;
                    }
                });
                // Blocks until the queue has drained up to the close task.
                _thread.join();
            }
        } catch (InterruptedException e) {
            Log.e("_thread.join() interrupted", e);
        }
    }

    private enum JournalEntryType {
        Event,
        Remove,
        Diff;
    }

    private void writeToJournal(final JSONObject data, final JournalEntryType type, final int flags){

        if (data == null) {
            throw new AssertionError("data is null!");
        }

        if (_journalOpenFailed)
            return;

        //
        // Write journal entry asynchronously
        //

        Task task = new Task() {
            @Override
            public boolean run() {
                // The stream is opened lazily in append mode by the first task that runs. If
                // opening fails, this task's entry is lost and the flag stops further queuing.
                if (_journalStream == null)
                    if ((_journalStream = openFileForWriting(_journalFile, false)) == null) {
                        _journalOpenFailed = true;
                        return true;
                    }

                try {
                    writeToFile(_journalStream, data, type, flags);
                } catch (Exception e) {
                    Log.e("Error while writing to file '"+_journalFile.getPath()+"'", e);
                }
                return true;
            }
        };
        _tasksQueue.add(task);
    }

    private static FileWriter openFileForWriting(File file, boolean truncate) {

        if (file == null)
            throw new AssertionError("file is null!");

        Log.fd("Open events queue journal for writing %s", file.getPath());

        FileWriter fStream = null;
        try {
            boolean fileExists = file.exists();

            // FileWriter's second argument means append, so truncate=false keeps the existing
            // content and truncate=true overwrites it.
            fStream = new FileWriter(file, !truncate);
            Log.fv("Events queue journal '%s' %s", file.getPath(), (fileExists?"opened":"created"));
        }  catch (IOException e) {
            Log.e("Error while opening events queue journal '"+file.getPath()+"' for writing", e);
        }
        return fStream;
    }

    /**
     * Entries are written back to back with no separator, for example
     * {"type":"Event","flags":0,"data":{...}}{"type":"Remove","data":{...}}. loadJournal reads
     * them back with a lenient JsonReader. Returns false on JSON or I/O failure instead of
     * throwing.
     */
    private static boolean writeToFile(Writer writer, JSONObject data, JournalEntryType type, int flags) {
        try
        {
            JSONObject eventData = new JSONObject();
            eventData.put(kType, type);
            if (type == JournalEntryType.Event)
                eventData.put(kFlags, flags);
            eventData.put(kData, data);
            // write to file
            String str = eventData.toString();
            if (Log.checkLogLevel(LogLevel.Verbose))
                Log.v("Write to journal:" + str);
            writer.write(str);
            // Flushing after each entry pushes it out of the writer's buffer immediately rather
            // than at close.
            writer.flush();
            return true;
        } catch (JSONException e) {
            Log.e("Error while writing to journal", e);
        } catch (IOException e) {
            Log.e("Error while writing to journal", e);
        }
        return false;
    }

    private Collection<Event> loadJournal(File file){

        if (file == null)
            throw new AssertionError("file is null!");

        // Keyed by event id so that later entries can find the event; insertion order is kept. For
        // example, replaying Event A, Event B, Diff A, Remove B leaves only A, with the diff
        // applied.
        Map<String, Event> result = new LinkedHashMap<String, Event>();

        if (file.exists() && (file.length() > 0)) {
            JsonReader reader = null;

            Log.fd("Loading events from journal %s", file.getPath());
            try {
                reader = new JsonReader(new FileReader(file));
                // Lenient mode lets the reader accept several top-level objects in one file.
                reader.setLenient(true);
                JournalEntryType type;
                while (reader.hasNext() && (reader.peek() != JsonToken.END_DOCUMENT)) {
                    JSONObject object = JsonReaderHelper.readObject(reader);
                    type = JournalEntryType.valueOf(object.getString(kType));
                    JSONObject data = object.getJSONObject(kData);
                    switch (type) {
                        case Event:
                            Log.v("Loaded event:" + data.toString());

                            Event event = Event.createFromJson(data, object.getInt(kFlags));
                            if (event != null)
                                result.put(event.id(), event);
                            break;
                        case Diff:
                            Log.v("Loaded event diff:" + data.toString());

                            EventDiff diff = EventDiff.createFromJson(data);
                            if (diff != null) {
                                Event changedEvent = result.get(diff.id());
                                if (changedEvent != null)
                                    changedEvent.applyDiff(diff);
                                else {
                                    // A diff whose event is unknown, such as one logged after a
                                    // removal, is only logged and then dropped.
                                    Log.fe("Orfaned event diff for id '%s'", diff.id());
                                }
                            }
                            break;
                        case Remove:
                            Log.v("Loaded event remove:" + data.toString());

                            EventDiff eventRemove = EventDiff.createFromJson(data);
                            if (eventRemove != null)
                                result.remove(eventRemove.id());
                            break;
                        default:
                            Log.fe("Invalid entry type: '%s'", type);
                    }
                }
            } catch (IOException e) {
                // The file is deleted, but events replayed before the error stay in result. The
                // constructor then writes them back through rewriteJournal.
                Log.e("Error while reading from events queue journal '" + file.getPath() + "'", e);
                //
                // Delete corrupted journal
                //
                file.delete();
            } catch (JSONException e) {
                Log.e("Error while reading from events queue journal '" + file.getPath() + "'", e);
                //
                // Delete corrupted journal
                //
                file.delete();
            } finally {
                if (reader != null)
                    try {
                        reader.close();
                    } catch (IOException e1) {
                    }
            }
            Log.fd("%d events loaded from journal", result.values().size());
        }
        return result.values();
    }

    /**
     * Compacts the journal: each event is written as a single Event entry into a truncated temp
     * file, which replaces the journal only if every write succeeded. Because of the &&
     * short-circuit, no further writes are tried after the first failure.
     */
    private static void rewriteJournal(File file, Collection<Event> events) {
        File tmpFile = new File(file.getPath()+TmpFileExt);
        Writer writer = null;

        // If the temp file cannot be opened or written, the existing journal is kept unchanged.
        if ((writer = openFileForWriting(tmpFile, true)) != null) {
            boolean written = true;
            try {
                for (Event event : events) {
                    written = written && writeToFile(writer, event.toJson(), JournalEntryType.Event, event.flags());
                }
            } finally {
                try {
                writer.close();
                } catch (IOException e1) {
                }
            }
            if (written)
                moveFile(tmpFile, file);
        }
    }

    private static void tryToRestoreTmpJournal(File file){
        File tmpFile = new File(file.getPath()+TmpFileExt);
        // Recovers only when the journal is missing, so an existing journal always takes
        // precedence over a stale temp file.
        if (tmpFile.exists() && !file.exists())
            moveFile(tmpFile, file);
    }

    private static void moveFile(File file, File newFile) {
        // If the rename fails and the target exists, the target is deleted and the rename is
        // retried. Between those two steps only the source file exists, which is the state
        // tryToRestoreTmpJournal handles.
        boolean success = file.renameTo(newFile);
        if (!success) {
            if (newFile.exists() && newFile.delete())
                success = file.renameTo(newFile);
        }
        if (success)
            Log.fv("%s moved to %s", file.getPath(), newFile.getPath());
        else
            Log.fw("Can't move file '%s' to '%s'", file.getPath(), newFile.getPath());
    }

    private class TaskExecutor implements Runnable {
        @Override
        public void run() {
            try {
                while (_tasksQueue.take().run());
            } catch (InterruptedException e) {
                // An interrupt while waiting ends the writer thread with an error, and queued
                // tasks are not run.
                throw new AssertionError("Tasks queue was interrupted on consumer side:\n"+e);
            }
        }
    };

    private interface Task {
        abstract boolean run();
    };
}
