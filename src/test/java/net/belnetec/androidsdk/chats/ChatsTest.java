/*
 * Tests chats against the game server: opening a chat and refreshing its info, sending messages
 * with and without expiry, keeping unsent messages on disk across a restart, paging through
 * history, and the thread that listeners run on. openChat authenticates and then queries a chat.
 * await turns a callback query into its value through the base class's result() and next(), and
 * fails the test on any "failed" entry. Send outcomes go to per-test lists through sendListener.
 * network switches the shadowed connectivity off and on, so sends can fail temporarily.
 */
package net.belnetec.androidsdk.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.SdkTestBase;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ChatsTest extends SdkTestBase {

    private static final String Messages = "/api/v3/chats/lobby/messages";

    @Test
    public void queryChatGivesTheChatAndQueryInfoRefreshesIt() throws Exception {
        // Defines the chat id, its subject and its private flag on the server.
        server.chat("lobby", "Lobby", false);
        Chat chat = openChat("lobby");
        assertEquals("lobby", chat.getId());
        assertEquals("Lobby", chat.getSubject());
        assertFalse(chat.isPrivate());
        assertEquals(1, chat.getOnlineUsersCount());
        // The creation date must lie within a minute of the test clock.
        assertTrue(Math.abs(chat.getCreationDate().getTime() - System.currentTimeMillis()) < 60000);
        // A chat already queried comes from the manager without a request.
        assertSame(chat, this.<Chat>await(l -> SdkMain.getChatsManager().queryChat("lobby", l)));
        assertEquals(1, server.count("GET", "/api/v3/chats/lobby"));

        // After the server renames the chat, queryInfo returns the new info and updates the Chat
        // object the test already holds.
        server.chat("lobby", "Renamed", true);
        ChatInfo info = await(chat::queryInfo);
        assertEquals("Renamed", info.getSubject());
        assertEquals("Renamed", chat.getSubject());
        assertTrue(chat.isPrivate());
        assertFalse(chat.getModificationDate().before(chat.getCreationDate()));
    }

    @Test
    public void sentMessagesReachTheServerAndLeaveNoUnsent() throws Exception {
        server.chat("lobby", "Lobby", false);
        Chat chat = openChat("lobby");
        // Shadows the base class's results on purpose. Send outcomes therefore never mix with the
        // entries that next() consumes.
        List<Object> results = new CopyOnWriteArrayList<>();
        // send returns the message id at once, before the server answers.
        ChatMessageId hello = chat.send("hello", sendListener(results));
        ChatMessageId brief = chat.send("brief", sendListener(results), 60);
        waitFor(() -> results.size() == 2);
        assertEquals(Arrays.asList("ok", "ok"), results);

        // The two sends run side by side, so they may reach the server in either order.
        List<JSONObject> posted = server.received("POST", Messages);
        // If the first POST carries "hello", first is 0. Otherwise it is 1, and brief sits at
        // index 1 - first.
        int first = posted.get(0).getString("message").equals("hello") ? 0 : 1;
        assertEquals(hello.toString(), posted.get(first).getString("message_id"));
        // A message sent without expiry sends no "expires_in" key at all.
        assertFalse(posted.get(first).has("expires_in"));
        assertEquals(brief.toString(), posted.get(1 - first).getString("message_id"));
        assertEquals(60, posted.get(1 - first).getInt("expires_in"));
        assertTrue(unsent(chat).isEmpty());

        // An id the server already has collides: the message goes again under a new id.
        chat.send("hello again", hello, sendListener(results));
        waitFor(() -> results.size() == 3);
        assertEquals("ok", results.get(2));
        posted = server.received("POST", Messages);
        assertEquals(4, posted.size());
        assertEquals("hello again", posted.get(3).getString("message"));
        assertNotEquals(hello.toString(), posted.get(3).getString("message_id"));
        assertTrue(unsent(chat).isEmpty());
    }

    @Test
    public void unsentMessagesAreKeptUntilSentOrDeleted() throws Exception {
        server.chat("lobby", "Lobby", false);
        Chat chat = openChat("lobby");
        List<Object> results = new CopyOnWriteArrayList<>();
        // With the network off, both sends fail temporarily and stay unsent.
        network(false);
        ChatMessageId later = chat.send("later", sendListener(results));
        ChatMessageId brief = chat.send("brief", sendListener(results), 60);
        waitFor(() -> results.size() == 2);
        // No network is a temporary failure.
        assertEquals(Arrays.asList("failed temporary=true", "failed temporary=true"), results);
        network(true);

        // They are on disk: a new process still finds them.
        restartSdk();
        chat = openChat("lobby");
        Map<String, UnsentChatMessage> unsent = unsent(chat);
        assertEquals(2, unsent.size());
        assertEquals("later", unsent.get(later.toString()).getMessage());
        // No expiry reads back as null. brief reads back as 60.
        assertEquals(null, unsent.get(later.toString()).getExpiresIn());
        assertEquals("brief", unsent.get(brief.toString()).getMessage());
        assertEquals(Integer.valueOf(60), unsent.get(brief.toString()).getExpiresIn());
        // An id read back is equal to the one that send gave, also as a hash key.
        assertTrue(new HashSet<>(Arrays.asList(later)).contains(unsent.get(later.toString()).getId()));

        chat.send("later", later, sendListener(results));
        waitFor(() -> results.size() == 3);
        assertEquals("ok", results.get(2));
        // Index 0 is correct because the two offline sends never reached the server.
        assertEquals(later.toString(), server.received("POST", Messages).get(0).getString("message_id"));
        // Removes the other message without sending it.
        chat.deleteUnsent(brief);
        assertTrue(unsent(chat).isEmpty());
    }

    @Test
    public void aMessageTheServerRefusesFailsForGood() throws Exception {
        server.chat("lobby", "Lobby", false);
        Chat chat = openChat("lobby");
        List<Object> results = new CopyOnWriteArrayList<>();
        // Empty and null texts are refused with isTemporary false, so callers know a retry will
        // not help.
        chat.send("", sendListener(results));
        chat.send(null, sendListener(results));
        waitFor(() -> results.size() == 2);
        assertEquals(Arrays.asList("failed temporary=false", "failed temporary=false"), results);
    }

    @Test
    public void queryMessagesPagesThroughTheServerBothWays() throws Exception {
        server.chat("lobby", "Lobby", false);
        // With a page size of 2, the server needs several GETs for a longer history. Each send
        // waits for its result, so the order m1 to m5 is fixed.
        server.chatPageSize(2);
        Chat chat = openChat("lobby");
        List<Object> results = new CopyOnWriteArrayList<>();
        List<ChatMessageId> ids = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            ids.add(chat.send("m" + i, sendListener(results)));
            int sent = i;
            waitFor(() -> results.size() == sent);
        }

        assertEquals(Arrays.asList("m1", "m2", "m3", "m4", "m5"),
                texts(await(l -> chat.queryMessages(true, 10, null, null, null, l))));
        assertEquals(3, server.count("GET", Messages));
        // A backward query with limit 3 returns the newest three, oldest first, in 2 more GETs (2
        // + 1), for 5 in all.
        assertEquals(Arrays.asList("m3", "m4", "m5"),
                texts(await(l -> chat.queryMessages(false, 3, null, null, null, l))));
        assertEquals(5, server.count("GET", Messages));
        assertEquals(Arrays.asList("m3", "m4"),
                texts(await(l -> chat.queryMessages(true, 10, "en", ids.get(1), ids.get(4), l))));
        assertEquals(Arrays.asList("m2", "m3"),
                texts(await(l -> chat.queryMessages(false, 10, null, ids.get(0), ids.get(3), l))));
        assertEquals(Arrays.asList("m4", "m5"),
                texts(await(l -> chat.refreshMessages("?forward=true&since=" + ids.get(2), l))));
    }

    @Test
    public void messagesReachTheListenerOnTheCallersThread() throws Exception {
        server.chat("lobby", "Lobby", false);
        Chat chat = openChat("lobby");
        List<Object> onMain = new CopyOnWriteArrayList<>();
        AsyncTaskWithResultListener<String> listener = new AsyncTaskWithResultListener<String>() {
            @Override
            public void onTaskSucceeded(String messages) {
                // Records only whether the callback ran on the main looper.
                onMain.add(Looper.myLooper() == Looper.getMainLooper());
            }

            @Override
            public void onTaskFailed(String error) {
                onMain.add(error);
            }
        };
        chat.queryMessages(true, 10, null, null, null, listener);
        chat.refreshMessages("", listener);
        waitFor(() -> onMain.size() == 2);
        assertEquals(Arrays.asList(true, true), onMain);
    }

    @Test
    public void failedQueriesReachTheListener() throws Exception {
        server.chat("lobby", "Lobby", false);
        Chat chat = openChat("lobby");
        SdkMain.getChatsManager().queryChat("nowhere", result());
        String notFound = String.valueOf(next());
        assertTrue(notFound, notFound.contains("Chat not found"));

        int heard = results.size();
        // A limit of 0 fails before any request. The results size grows right after the call, with
        // no waiting.
        chat.queryMessages(true, 0, null, null, null, result());
        assertEquals(heard + 1, results.size());
        assertTrue(String.valueOf(next()).startsWith("failed"));
    }

    // Helpers

    private Chat openChat(String id) {
        authenticate();
        waitFor(() -> SdkMain.getAccountManager().isAuthenticated());
        return await(l -> SdkMain.getChatsManager().queryChat(id, l));
    }

    /**
     * A single-method interface, so lambdas and method references such as chat::queryInfo can
     * start a query.
     */
    private interface Query<T> {
        void start(AsyncTaskWithResultListener<T> listener);
    }

    /** Starts the query and waits for its value; a failure fails the test. */
    @SuppressWarnings("unchecked")
    private <T> T await(Query<T> query) {
        query.start(result());
        Object value = next();
        assertFalse(String.valueOf(value), String.valueOf(value).startsWith("failed"));
        return (T) value;
    }

    /**
     * Records only the isTemporary flag of a failure and drops the error text.
     */
    private static SendMessageListener sendListener(List<Object> results) {
        return new SendMessageListener() {
            @Override
            public void onTaskSucceeded() {
                results.add("ok");
            }

            @Override
            public void onTaskFailed(String error, boolean isTemporary) {
                results.add("failed temporary=" + isTemporary);
            }
        };
    }

    /**
     * Keys the unsent messages by the string form of their ids.
     */
    private Map<String, UnsentChatMessage> unsent(Chat chat) {
        Map<String, UnsentChatMessage> byId = new HashMap<>();
        for (UnsentChatMessage message : this.<Collection<UnsentChatMessage>>await(chat::queryUnsent))
            byId.put(message.getId().toString(), message);
        return byId;
    }

    /**
     * Expects a JSON array of objects, each holding its text under "s".
     */
    private static List<String> texts(String json) throws Exception {
        JSONArray array = new JSONArray(json);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            texts.add(array.getJSONObject(i).getString("s"));
        return texts;
    }

    /**
     * Holds the network info from before it was switched off, so network(true) can restore it.
     */
    private NetworkInfo connected;

    /**
     * Call it with false before true. Otherwise connected is still null and switching on leaves no
     * active network.
     */
    private void network(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on)
            connected = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(on ? connected : null);
    }
}
