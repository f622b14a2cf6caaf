/*
 * Keeps a chat's unsent messages as one file each, under chats/<chatId>/unsent in the main
 * account's files directory, with each file named by the string form of the message ID. Every
 * read, write, delete and scan runs as a task on one low-priority single-thread executor. Tasks
 * therefore run one at a time in the order they were submitted, so a get queued after an add for
 * the same ID sees the written file. get posts its result through a Handler made in the
 * constructor, while scanMessages calls its consumer directly on the worker thread. dispose stops
 * the executor.
 */
package net.belnetec.androidsdk.chats;

import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.IOHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.LowPriorityThreadFactory;

final class ChatUnsent
{
    private final String _chatId;
    /**
     * new Handler() binds to the Looper of the constructing thread, so the object must be built on
     * a thread with a Looper, and get's results are delivered on that thread.
     */
    private final Handler _handler;
    private final ExecutorService _executor;

    /**
     * Create unsent messages buffer
     * @param chatId chat ID
     */
    public ChatUnsent(String chatId)
    {
        _chatId = chatId;

        _handler = new Handler();
        // With a single worker, tasks never overlap and they keep submission order; add, get and
        // remove on the same ID rely on that ordering.
        _executor = Executors.newSingleThreadExecutor(new LowPriorityThreadFactory());
    }

    /**
     * Scan saved messages or files
     * @param consumer call this function when complete
     */
    public void scanMessages(final MessagesListConsumer consumer)
    {
        _executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                // The consumer runs on the worker thread, not through _handler as get's result
                // does.
                consumer.accept(scanMessages());
            }
        });
    }

    /**
     * Get saved message
     * @param msgId message ID (that returned by scanMessages)
     * @param consumer call this function when complete
     */
    public void get(final ChatMessageId msgId, final MessageConsumer consumer)
    {
        _executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    File file = generateFileName(msgId);

                    // If the file is missing, because it was removed or never written, get returns
                    // without calling the consumer.
                    if (check(msgId))
                    {
                        String data = IOHelper.readAllText(file);
                        // Stored text is an optional expiry number, the delimiter, then the
                        // message. For example, add("hi", 30) wrote 30, the delimiter and hi, so
                        // idx is 2, expiresIn becomes 30 and data becomes hi.
                        int idx = data.indexOf(_msgDelimiter);
                        Integer expiresIn = null;

                        if (idx > -1)
                        {
                            // A delimiter at position 0 means add was given a null expiry, so only
                            // the delimiter is stripped and expiresIn stays null.
                            if (idx == 0)
                            {
                                data = data.substring(_msgDelimiter.length());
                            }
                            else
                            {
                                String expString = data.substring(0, idx);

                                // If the prefix is not an int, or is too large for one, the
                                // exception is swallowed. data then keeps the prefix and
                                // delimiter, and the expiry is reported as null.
                                try
                                {
                                    expiresIn = Integer.parseInt(expString);
                                    data = data.substring(idx + _msgDelimiter.length());
                                }
                                catch (NumberFormatException e)
                                {
                                }
                            }
                        }

                        Log.fv("Saved message %s: %s", file.getPath(), data);

                        final String msg = data;
                        final Integer exp = expiresIn;

                        _handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                consumer.accept(msgId, msg, exp);
                            }
                        });
                    }
                }
                catch (IOException e)
                {
                    // Read errors are only logged, and the consumer is not called.
                    Log.fw("Error while reading chat message from cache: %s", e.toString());
                }
            }
        });
    }

    /**
     * Save message to cache
     * @param message message text
     * @param expiresIn expire or delete time
     * @return id of new saved message
     */
    public ChatMessageId add(final String message, final Integer expiresIn)
    {
        // The ID is made and returned at once, but the file is written later on the worker. Until
        // that task runs, check on this ID from the calling thread returns false.
        final ChatMessageId msgId = ChatMessageId.Random();

        _executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    File file = generateFileName(msgId);
                    // A null expiry writes an empty prefix, so the text starts with the delimiter;
                    // get uses this to tell "no expiry" apart from a number.
                    String data = (expiresIn != null ? String.valueOf(expiresIn) : "") + _msgDelimiter + message;

                    Log.fv("Write message '%s' to %s", data, file.getPath());

                    IOHelper.writeAllText(file, data);
                }
                catch (IOException e)
                {
                    // On a write error the returned ID has no file, so a later get on it calls
                    // nothing.
                    Log.fw("Error while writing chat message to cache: %s", e.toString());
                }
            }
        });

        return msgId;
    }

    /**
     * Remove message from cache
     * @param msgId message ID
     */
    public void remove(final ChatMessageId msgId)
    {
        _executor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                File file = generateFileName(msgId);
                // The result of delete is not checked; deleting an absent file has no effect, and
                // the log line is written either way.
                file.delete();

                Log.fv("Saved message %s deleted", file.getPath());
            }
        });
    }

    /**
     * Check is message exists
     * @param id message ID
     * @return true, if message exists and not removed
     */
    public boolean check(ChatMessageId id)
    {
        // Runs synchronously on the caller's thread, unlike the other public methods, so it does
        // not wait for add or remove tasks still in the queue.
        return generateFileName(id).exists();
    }

    /**
     * Stop background tasks and release resources
     */
    public void dispose()
    {
        // shutdown lets tasks already queued finish, but any later submit from add, get, remove or
        // scanMessages throws RejectedExecutionException.
        _executor.shutdown();
    }

    /*
     * Private
     */

    private final String _msgDelimiter = "|\u02c7";

    /**
     * Returns the IDs oldest first by last-modified time, so callers receive messages in the order
     * they were saved. A missing directory gives an empty array.
     */
    private ChatMessageId[] scanMessages()
    {
        ChatMessageId[] ret;
        File cacheDir = cacheDir();

        if (cacheDir.isDirectory())
        {
            FileInfo[] files = scanFiles(cacheDir);

            Arrays.sort(files, new Comparator<FileInfo>()
            {
                @Override
                public int compare(FileInfo o1, FileInfo o2)
                {
                    return Long.compare(o1.modTime, o2.modTime);
                }
            });

            ret = new ChatMessageId[files.length];

            for (int i = 0; i < files.length; i++)
            {
                ret[i] = new ChatMessageId(files[i].name);
            }

            Log.fd("%d saved chat messages found", ret.length);
        }
        else
        {
            Log.fv("%s is not exists", cacheDir);
            ret = new ChatMessageId[0];
        }

        return ret;
    }

    /**
     * Reads the name and modification time once per file, so the comparator compares stored values
     * instead of querying the file system on every comparison.
     */
    class FileInfo
    {
        public final String name;
        public final long modTime;

        public FileInfo(File file)
        {
            name = file.getName();
            modTime = file.lastModified();
        }
    }

    /**
     * Takes every entry of dir, with no filtering by name or type.
     */
    private FileInfo[] scanFiles(File dir)
    {
        File[] src = dir.listFiles();
        FileInfo[] ret = new FileInfo[src.length];

        for (int i = 0; i < src.length; i++)
        {
            ret[i] = new FileInfo(src[i]);
        }

        return ret;
    }

    private File generateFileName(ChatMessageId msgId)
    {
        return new File(cacheDir(), msgId.toString());
    }

    /**
     * Rebuilt on every call from the current main account, so each task uses the directory of
     * whichever account is main when that task runs.
     */
    private File cacheDir()
    {
        return new File(new File(new File(
            ClientConfig.getFilesDirForAccount(SdkInternal.getMainAccount().getId()),
            "chats"),
            _chatId),
            "unsent");
    }

    /*
     * Internal interfaces
     */

    interface MessagesListConsumer
    {
        void accept(ChatMessageId[] list);
    }

    interface MessageConsumer
    {
        /**
         * expiresIn is null when the stored text had no numeric prefix before the delimiter.
         */
        void accept(ChatMessageId id, String message, Integer expiresIn);
    }
}
