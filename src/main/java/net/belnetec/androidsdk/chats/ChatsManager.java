/*
 * Queries one chat by its id, reporting the Chat through a listener.
 */
package net.belnetec.androidsdk.chats;

import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;

public interface ChatsManager {
    void queryChat(String chatId, AsyncTaskWithResultListener<Chat> listener);
}
