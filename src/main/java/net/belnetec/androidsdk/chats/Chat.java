package net.belnetec.androidsdk.chats;

import java.util.Collection;
import java.util.Date;

import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;

/** Chat room */
public interface Chat {

   /** Chat room identifier */
   String getId();

   /** Chat room name */
   String getSubject();

   Date getCreationDate();
   Date getModificationDate();

   /** Returns count of users online in the chat */
   int getOnlineUsersCount();
   boolean isPrivate();

   /** Requests extended chat information and notifies the listener when it is ready */
   void queryInfo(AsyncTaskWithResultListener<ChatInfo> listener);

   /** Requests chat messages and returns them in JSON format. */
   void queryMessages(boolean forward, int limit, String locale, ChatMessageId fromMessage, ChatMessageId tillMessage, AsyncTaskWithResultListener<String> listener);
   /**
    * The token is appended without encoding to the messages URL. Results use the same JSON format
    * as queryMessages. This is a single request with no paging.
    */
   void refreshMessages(String sinceToken, AsyncTaskWithResultListener<String> listener);

   void queryUnsent(AsyncTaskWithResultListener<Collection<UnsentChatMessage>> listener);

   /** Sends the chat message. */
   ChatMessageId send(String message, SendMessageListener listener);
   /**
    * Sends under an id the caller supplies, for example one returned by queryUnsent. No new unsent
    * record is created.
    */
   void send(String message, ChatMessageId id, SendMessageListener listener);
   /**
    * expiresIn is sent as "expires_in". The overloads without it leave that field out.
    */
   ChatMessageId send(String message, SendMessageListener listener, int expiresIn);
   void send(String message, ChatMessageId id, SendMessageListener listener, int expiresIn);

   void deleteUnsent(ChatMessageId messageId);
}
