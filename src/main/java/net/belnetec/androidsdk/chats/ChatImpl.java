/*
 * Implements a chat room by delegating its descriptive getters to a shared ChatInfoImpl and by
 * sending server requests for info, message pages, refreshes and new messages. Message queries run
 * on the RequestExecutor thread and post their outcome back through a Handler created on the
 * calling thread, with the messages serialized into a compact JSON array string. Outgoing messages
 * are recorded in a ChatUnsent store before posting when the main account has an id, and are
 * removed once the post succeeds or once a fetched page contains them. dispose sets a volatile
 * flag that suppresses later callbacks.
 */
package net.belnetec.androidsdk.chats;

import android.os.Handler;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.AsyncPost;
import net.belnetec.androidsdk.common.AsyncRequest;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListenerProxy;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.DateHelper;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.QueryLogger;
import net.belnetec.androidsdk.common.RequestExecutor;
import net.belnetec.androidsdk.common.SdkUtils;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import okhttp3.Request;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChatImpl implements Chat {

   /**
    * Descriptor that queryInfo updates in place, so the getters below return the latest data the
    * server sent.
    */
   private ChatInfoImpl _chatInfo;
   /**
    * Volatile so that the value set by dispose is seen by the cancellation and callback checks,
    * which may run on other threads.
    */
   private volatile boolean _disposed;
   /**
    * Store of messages not yet confirmed by the server, scoped to this chat's id.
    */
   private final ChatUnsent _unsent;

   private static final int PageSize = 100;

   public ChatImpl(ChatInfoImpl chatInfo) {
      // A null descriptor is rejected at once, because every getter and the unsent store depend on
      // it.
      if(chatInfo == null) throw new IllegalArgumentException("chatInfo is null!");
      _chatInfo = chatInfo;
      _unsent = new ChatUnsent(_chatInfo.getId());
   }

   @Override
   public String getId() { return _chatInfo.getId(); }

   @Override
   public String getSubject() { return _chatInfo.getSubject(); }

   @Override
   public Date getCreationDate() { return _chatInfo.getCreationDate(); }

   @Override
   public Date getModificationDate() { return _chatInfo.getModificationDate(); }

   @Override
   public int getOnlineUsersCount() { return _chatInfo.getOnlineUsersCount(); }

   @Override
   public boolean isPrivate() { return _chatInfo.isPrivate(); }

   @Override
   public void queryInfo(final AsyncTaskWithResultListener<ChatInfo> listener) {
      // All outcomes go through the proxy, which forwards them to the listener and also reports
      // them to this logger.
      final QueryLogger logger = new QueryLogger("Query chat info '%s'", _chatInfo.getId());
      final AsyncTaskWithResultListenerProxy<ChatInfo> proxy =
            new AsyncTaskWithResultListenerProxy<ChatInfo>(listener, logger);

      final AsyncRequest<JSONObject> rq = new AsyncRequest<JSONObject>(SdkInternal.getMainAccount()) {
         @Override protected void onSuccess(JSONObject jsonObject) {
            try {
               // Mutates the shared descriptor and then hands that same object to the listener. A
               // JSONException from Update is reported as a failure rather than thrown.
               _chatInfo.Update(jsonObject);
               proxy.onTaskSucceeded(_chatInfo);
            }
            catch(JSONException e) { proxy.onTaskFailed(e); }
         }

         @Override protected void onFailure(Exception ex) { proxy.onTaskFailed(ex); }
         // Ties cancellation of the pending request to dispose.
         @Override protected boolean isCancelled() { return _disposed; }

         // Returns the raw object unchanged; the real parsing happens in onSuccess through Update.
         @Override protected JSONObject parseJson(JSONObject json)
               throws JSONException, ParseException, ClientSideException {
            return json;
         }
      };

      rq.startGet(ClientConfig.getChatUrl(_chatInfo.getId()));
   }

   /**
    * Gets chat messages.
    * @param forward forward data from 'since'
    * @param limit number of messages to request
    * @param locale language code
    * @param since get message since
    * @param before get message before
    */
   @Override
   public void queryMessages(final boolean forward, final int limit, final String locale,
                             final ChatMessageId since, final ChatMessageId before,
                             final AsyncTaskWithResultListener<String> listener) {
      final QueryLogger logger = new QueryLogger("Pull chat messages from '%s' %s", _chatInfo.getId(), (forward ? "forward" : "backward"));
      final AsyncTaskWithResultListenerProxy<String> proxy =
            new AsyncTaskWithResultListenerProxy<String>(listener, logger);
      // Created on the calling thread so that results from the executor thread are posted back to
      // it. The calling thread therefore needs a Looper.
      final Handler handler = new Handler();
      // The account is read on the calling thread, before the work moves to the executor.
      final AccountImpl account = SdkInternal.getMainAccount();

      // A non-positive limit fails synchronously, before any thread or network work. The paging
      // loops rely on remains starting above zero.
      if(limit <= 0) {
         proxy.onTaskFailed("Value of 'limit' must be a great than 0");
         return;
      }

      RequestExecutor.instance().execute(new Runnable() {
         @Override public void run() {
            try {
               final List<ChatMessageImpl> messages;

               if(forward)
                  messages = queryMessagesForward(limit, locale, since, before, logger, account);
               else
                  messages = queryMessagesBackward(limit, locale, since, before, logger, account);

               // Serialization happens on the background thread, so only the finished string is
               // posted back to the handler.
               final String serialized = Serialize(messages);
               handler.post(new Runnable() {
                  @Override public void run() {
                     if(!_disposed) {
                        // Unsent entries that now appear in the fetched messages are dropped
                        // before the listener sees the result.
                        cleanupUnsent(messages);
                        proxy.onTaskSucceeded(serialized);
                     }
                  }
               });
            }
            catch(final Exception e) {
               handler.post(new Runnable() {
                  @Override public void run() {
                     if(!_disposed)
                        proxy.onTaskFailed(e);
                  }
               });
            }
         }
      });
   }

   /**
    * The arguments string is appended verbatim to the messages URL. The request is a single one,
    * without the paging loop that queryMessages uses.
    */
   @Override
   public void refreshMessages(final String arguments, final AsyncTaskWithResultListener<String> listener) {
      final QueryLogger logger = new QueryLogger("Refresh chat messages from '%s'", _chatInfo.getId());
      final AsyncTaskWithResultListenerProxy<String> proxy =
            new AsyncTaskWithResultListenerProxy<String>(listener, logger);
      final Handler handler = new Handler();
      final AccountImpl account = SdkInternal.getMainAccount();

      RequestExecutor.instance().execute(new Runnable() {
         @Override public void run() {
            try {
               ArrayList<ChatMessageImpl> messages = new ArrayList<ChatMessageImpl>();

               final QueryResult partial = refreshMessagesSync(logger, _chatInfo.getId(), arguments, account);
               if(partial.Messages.size() > 0) {
                  messages.addAll(partial.Messages);
               }

               final String serialized = Serialize(messages);
               handler.post(new Runnable() {
                  @Override public void run() {
                     if(!_disposed)
                        proxy.onTaskSucceeded(serialized);
                  }
               });
            }
            catch(final Exception e) {
               handler.post(new Runnable() {
                  @Override public void run() {
                     if(!_disposed)
                        proxy.onTaskFailed(e);
                  }
               });
            }
         }
      });
   }

   @Override
   public void queryUnsent(final AsyncTaskWithResultListener<Collection<UnsentChatMessage>> listener) {
      final QueryLogger logger = new QueryLogger("Request unsent chat messages");
      final AsyncTaskWithResultListenerProxy<Collection<UnsentChatMessage>> proxy =
            new AsyncTaskWithResultListenerProxy<Collection<UnsentChatMessage>>(listener, logger);

      // Collects the stored ids first, then resolves them one at a time through the callback chain
      // in queryUnsentImpl.
      _unsent.scanMessages(new ChatUnsent.MessagesListConsumer() {
         @Override public void accept(ChatMessageId[] ids) {
            ArrayList<UnsentChatMessage> messages = new ArrayList<UnsentChatMessage>(ids.length);
            queryUnsentImpl(ids, 0, messages, proxy);
         }
      });
   }

   @Override
   public ChatMessageId send(String message, SendMessageListener listener) {
      // A null int cannot be passed, so this call resolves to the private Integer overload, which
      // means no expiry.
      return send(message, listener, null);
   }

   @Override
   public void send(String message, ChatMessageId id, SendMessageListener listener) {
      // The caller supplies the id, so nothing is added to the unsent store here.
      sendImpl(message, id, null, SdkInternal.getMainAccount(), listener);
   }

   @Override
   public ChatMessageId send(String message, SendMessageListener listener, int expiresIn) {
      // Boxing to Integer selects the private overload instead of calling this method again.
      return send(message, listener, (Integer)expiresIn);
   }

   @Override
   public void send(String message, ChatMessageId id, SendMessageListener listener, int expiresIn) {
      sendImpl(message, id, expiresIn, SdkInternal.getMainAccount(), listener);
   }

   @Override
   public void deleteUnsent(ChatMessageId messageId) {
      _unsent.remove(messageId);
   }

   /**
    * Calling this again has no effect. The store is disposed before the flag is raised.
    */
   public void dispose() {
      if(!_disposed) {
         _unsent.dispose();
         _disposed = true;
      }
   }

   /**
    * Uses short keys: i id, s text, t timestamp. r (translation state) is written only when it is
    * non-zero, and q and m only when they are non-null. For example, a message with a pending
    * translation gets "r":"1" and no "q".
    */
   private String Serialize(List<ChatMessageImpl> messages) throws JSONException {
      JSONArray array = new JSONArray();
      int count = messages.size();

      for(int i = 0; i < count; ++i) {
         ChatMessageImpl message = messages.get(i);
         JSONObject obj = new JSONObject();

         obj.put("i", message.getId().toString());
         obj.put("s", message.getMessage());
         obj.put("t", DateHelper.stringFromDate(message.getTimestamp()));

         Integer transState = message.getTranslationState();
         if(transState != 0)
            obj.put("r", Integer.toString(transState));
         String trans = message.getTranslation();
         if(trans != null)
            obj.put("q", trans);
         String modState = message.getModerationState();
         if(modState != null)
            obj.put("m", modState);

         array.put(obj);
      }

      return array.toString();
   }

   /**
    * PartialContent is true when the response carried an X-PARTIAL-CONTENT header, which the
    * paging loops take as a sign that more messages may follow.
    */
   private static class QueryResult {
      public List<ChatMessageImpl> Messages;
      public boolean PartialContent;
   }

   /**
    * Each round asks for the remaining count and moves the since cursor to the last id received.
    * For example, with limit 250 and partial pages of 100, 100 and 50, remains goes 150, 50, 0 and
    * the loop stops. remains counts only messages that parsed.
    */
   private List<ChatMessageImpl> queryMessagesForward(final int limit, final String locale,
                                                      ChatMessageId since, final ChatMessageId before,
                                                      final QueryLogger logger, AccountImpl account)
         throws JSONException, ServerSideException, IOException {

      ArrayList<ChatMessageImpl> messages = new ArrayList<ChatMessageImpl>(limit);
      int remains = limit;

      QueryResult partial;
      do {
         partial = queryMessagesSync(logger, _chatInfo.getId(), true, locale, since, before, remains, account);
         if(partial.Messages.size() > 0) {
            messages.addAll(partial.Messages);
            remains -= partial.Messages.size();
            since = partial.Messages.get(partial.Messages.size() - 1).getId();
         }
      } while(partial.PartialContent && remains > 0 && partial.Messages.size() > 0);

      return messages;
   }

   private List<ChatMessageImpl> queryMessagesBackward(final int limit, final String locale,
                                                       final ChatMessageId since, ChatMessageId before,
                                                       final QueryLogger logger, AccountImpl account)
         throws JSONException, ServerSideException, IOException {

      List<ChatMessageImpl> messages = new ArrayList<ChatMessageImpl>(limit);
      int remains = limit;

      QueryResult partial;
      do {
         partial = queryMessagesSync(logger, _chatInfo.getId(), false, locale, since, before, remains, account);
         if(partial.Messages.size() > 0) {
            messages.addAll(partial.Messages);
            remains -= partial.Messages.size();
            // When paging backward, the last element of each page becomes the next before cursor.
            before = partial.Messages.get(partial.Messages.size() - 1).getId();
         }
      } while(partial.PartialContent && remains > 0 && partial.Messages.size() > 0);

      // The whole accumulated list is reversed once, so it runs in the opposite order to the one
      // the server delivered.
      Collections.reverse(messages);

      return messages;
   }

   private static QueryResult queryMessagesSync(final QueryLogger logger, final String chatId,
                                                final boolean forward, String locale,
                                                ChatMessageId since, ChatMessageId before,
                                                int limit, AccountImpl account)
         throws JSONException, ServerSideException, IOException {

      // Without a network, the call fails fast with a 503-style ServerSideException and no request
      // is sent.
      if(!SdkUtils.isNetworkAvailable(CurrentContextStorage.getAppContext())) {
         throw new ServerSideException("Network is unavailable", HttpStatus.SC_SERVICE_UNAVAILABLE);
      }

      List<NameValuePair> params = new LinkedList<NameValuePair>();
      // Backward is implied by leaving out the forward parameter. Null cursors and a null locale
      // are left out too, but limit is always sent.
      if(forward)
         params.add(new BasicNameValuePair("forward", "true"));
      if(since != null)
         params.add(new BasicNameValuePair("since", since.toString()));
      if(before != null)
         params.add(new BasicNameValuePair("before", before.toString()));
      if(locale != null)
         params.add(new BasicNameValuePair("locale", locale));

      params.add(new BasicNameValuePair("limit", Integer.toString(limit)));
      Request.Builder requestBuilder = HttpHelper.requestGet(ClientConfig.getChatMessagesUrl(chatId), params);

      HttpHelper.Response response = HttpHelper.sendRequestExt(logger.getId(), requestBuilder, account);
      JSONArray messages = new JSONArray(response.Data);
      QueryResult result = new QueryResult();
      result.PartialContent = response.GetHeader("X-PARTIAL-CONTENT") != null;
      result.Messages = new ArrayList<ChatMessageImpl>(messages.length());

      for(int i = 0; i < messages.length(); ++i) {
         JSONObject message = messages.getJSONObject(i);
         try {
            result.Messages.add(new ChatMessageImpl(message));
         }
         catch(JSONException ex) {
            Log.fw("%s: %s", ex.getLocalizedMessage(), message.toString());
         }
      }

      return result;
   }

   private static QueryResult refreshMessagesSync(final QueryLogger logger, final String chatId,
                                                  String arguments, AccountImpl account)
         throws JSONException, ServerSideException, IOException {

      if(!SdkUtils.isNetworkAvailable(CurrentContextStorage.getAppContext())) {
         throw new ServerSideException("Network is unavailable", HttpStatus.SC_SERVICE_UNAVAILABLE);
      }

      Request.Builder requestBuilder;
      requestBuilder = HttpHelper.requestGet(ClientConfig.getChatMessagesUrl(chatId) + arguments);

      HttpHelper.Response response = HttpHelper.sendRequestExt(logger.getId(), requestBuilder, account);
      JSONArray messages = new JSONArray(response.Data);
      QueryResult result = new QueryResult();
      // Refresh results never trigger further paging.
      result.PartialContent = false;
      result.Messages = new ArrayList<ChatMessageImpl>(messages.length());

      for(int i = 0; i < messages.length(); ++i) {
         JSONObject message = messages.getJSONObject(i);
         try {
            result.Messages.add(new ChatMessageImpl(message));
         }
         catch(JSONException ex) {
            Log.fw("%s: %s", ex.getLocalizedMessage(), message.toString());
         }
      }

      return result;
   }

   private ChatMessageId send(String message, SendMessageListener listener, Integer expiresIn) {
      AccountImpl account = SdkInternal.getMainAccount();
      // With an account id, the unsent store persists the message and assigns its id. Without one,
      // a random id is used and nothing is stored. The id is returned before the network result is
      // known.
      ChatMessageId id = account.getId() != null ?
            _unsent.add(message, expiresIn) : ChatMessageId.Random();
      sendImpl(message, id, expiresIn, SdkInternal.getMainAccount(), listener);
      return id;
   }

   private void sendImpl(final String message, final ChatMessageId messageId, final Integer expiresIn, final AccountImpl account, final SendMessageListener listener) {

      final QueryLogger logger = new QueryLogger("Send chat message " + messageId + " to '" + _chatInfo.getId() + "'");

      // A null message fails at once as non-temporary, and no request is sent.
      if(message == null) {
         listener.onTaskFailed("Chat message is empty", false);
         return;
      }

      try {
         logger.verbose(message);

         JSONObject messageJson = new JSONObject();
         messageJson.put("message_id", messageId.toString());
         messageJson.put("message", message);

         if(expiresIn != null)
            messageJson.put("expires_in", expiresIn);

         AsyncPost task = new AsyncPost(account, logger.getId()) {
            @Override protected void onSuccess() {
               // Confirmed delivery removes the message from the unsent store before the listener
               // is told.
               _unsent.remove(messageId);
               logger.success();
               listener.onTaskSucceeded();
            }

            @Override protected void onFailure(Exception e) {
               logger.failure(e);
               boolean isTemporary = false;
               // This is an exact class match, so a subclass of ServerSideException is not
               // inspected and is reported as non-temporary.
               if(e.getClass() == ServerSideException.class) {
                  ServerSideException serverException = (ServerSideException)e;
                  // On a collision the entry is stored again under a fresh id and sent again. The
                  // listener hears only from the final attempt, and the id returned earlier by
                  // send no longer matches the stored message.
                  if(serverException.getReason().equals("collision")) {
                     _unsent.remove(messageId);
                     logger.debug("Message id collision detected: retry sending with another id");
                     sendImpl(message, _unsent.add(message, expiresIn), expiresIn, account, listener);
                     return;
                  }
                  else isTemporary = serverException.isTemporary();
               }
               listener.onTaskFailed(e.getMessage(), isTemporary);
            }
         };

         task.startPost(ClientConfig.getChatMessagesUrl(_chatInfo.getId()), messageJson);
      }
      catch(JSONException e) {
         logger.failure(e);
         listener.onTaskFailed(e.getLocalizedMessage(), false);
      }
   }

   private void queryUnsentImpl(
         final ChatMessageId[] ids, final int idIdx,
         final ArrayList<UnsentChatMessage> unsentMessages,
         final AsyncTaskWithResultListener<Collection<UnsentChatMessage>> listener) {

      // After dispose the chain stops without notifying the listener.
      if(_disposed) return;

      // The chain ends once the index passes the last id. An empty id array therefore succeeds at
      // once with an empty list, and the result keeps the order of the ids.
      if(idIdx >= ids.length) {
         listener.onTaskSucceeded(unsentMessages);
         return;
      }

      _unsent.get(ids[idIdx], new ChatUnsent.MessageConsumer() {
         @Override public void accept(ChatMessageId messageId, String message, Integer expiresIn) {
            unsentMessages.add(new UnsentChatMessageImpl(messageId, message, expiresIn));
            // The next id is requested only from inside this callback, so lookups run strictly one
            // after another.
            queryUnsentImpl(ids, idIdx + 1, unsentMessages, listener);
         }
      });
   }

   /**
    * Messages already returned by the server stop being reported as unsent, even if their send
    * callback never arrived.
    */
   private void cleanupUnsent(Collection<ChatMessageImpl> messages) {
      for(ChatMessage message : messages) {
         if(_unsent.check(message.getId()))
            _unsent.remove(message.getId());
      }
   }
}
