/*
 * Hands out one ChatImpl per chat ID, kept in a map so that only a query for an uncached ID goes
 * to the server. On a miss it starts an asynchronous GET of the chat's info; the JSON becomes a
 * ChatInfoImpl and then a ChatImpl, which is stored and passed to the listener. AsyncRequest
 * delivers the result on the thread that started the query. The volatile _disposed flag is also
 * read on the request's worker thread through isCancelled.
 */
package net.belnetec.androidsdk.chats;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.common.AsyncRequest;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListenerProxy;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.QueryLogger;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatsManagerImpl implements ChatsManager
{
    @Override
    public void queryChat(String chatId, AsyncTaskWithResultListener<Chat> listener)
    {
        final QueryLogger logger = new QueryLogger("Query chat '%s'", chatId);
        final AsyncTaskWithResultListenerProxy<Chat> listenerProxy =
            new AsyncTaskWithResultListenerProxy<>(listener, logger);

        // The lookup uses the requested ID, while onSuccess stores the chat under the ID from the
        // server response.
        ChatImpl chat = _chats.get(chatId);

        if (chat != null)
        {
            // Chat is already queried before
            listenerProxy.onTaskSucceeded(chat);
            return;
        }

        AsyncRequest<ChatInfoImpl> request = new AsyncRequest<ChatInfoImpl>(SdkInternal.getMainAccount())
        {
            @Override
            protected ChatInfoImpl parseJson(JSONObject json)
                throws JSONException, ParseException, ClientSideException
            {
                return new ChatInfoImpl(json);
            }

            @Override
            protected void onSuccess(ChatInfoImpl chatInfo)
            {
                // A dispose that came after the worker's check drops the result as well.
                if (_disposed)
                    return;

                // A chat that an earlier query for the same ID made meanwhile is kept and given.
                ChatImpl chat = _chats.get(chatInfo.getId());
                if (chat == null)
                {
                    chat = new ChatImpl(chatInfo);

                    _chats.put(chat.getId(), chat);
                }

                listenerProxy.onTaskSucceeded(chat);
            }

            @Override
            protected void onFailure(Exception e)
            {
                listenerProxy.onTaskFailed(e);
            }

            // AsyncRequest reads this after the network call; when it is true, both success and
            // failure callbacks are dropped, so a query in flight at dispose never reaches its
            // listener.
            @Override
            protected boolean isCancelled()
            {
                return _disposed;
            }
        };

        request.startGet(ClientConfig.getChatUrl(chatId));
    }

    /**
     * Close all chats and stop background tasks
     */
    public void dispose()
    {
        // The flag is set before the chats are disposed, so requests that finish during the loop
        // are dropped; the map keeps its entries.
        _disposed = true;

        for (ChatImpl c : _chats.values())
        {
            c.dispose();
        }
    }

    private volatile boolean _disposed;
    private final Map<String, ChatImpl> _chats = new HashMap<>();
}
