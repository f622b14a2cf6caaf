/*
 * Holds a chat room's descriptor parsed from server JSON. The constructor reads the required
 * friendly_id and then calls Update, which queryInfo also calls to refresh the other fields in
 * place.
 */
package net.belnetec.androidsdk.chats;

import java.util.Date;

import net.belnetec.androidsdk.common.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

/** Chat room descriptor */
public final class ChatInfoImpl implements ChatInfo {

   private final String _chatId;
   private String _subject;
   private Date _creationDate;
   private Date _modificationDate;
   private boolean _isPrivate;
   private int _onlineUsersCount;

   @Override
   public String getId() { return _chatId; }

   @Override
   public String getSubject() { return _subject; }

   @Override
   public Date getCreationDate() { return _creationDate; }

   @Override
   public Date getModificationDate() { return _modificationDate; }

   @Override
   public int getOnlineUsersCount() { return _onlineUsersCount; }

   @Override
   public boolean isPrivate() { return _isPrivate; }

   public ChatInfoImpl(JSONObject chatInfo) throws JSONException {
      // getString throws JSONException when the key is missing. The id never changes after this.
      _chatId = chatInfo.getString("friendly_id");
      Update(chatInfo);
   }

   /**
    * Every field is overwritten, and missing keys fall back to defaults: an empty subject, not
    * private, the current time, and zero users online. A partial update therefore resets fields
    * rather than keeping their old values.
    */
   public void Update(JSONObject chatInfo) throws JSONException {
      _subject = JsonHelper.optString(chatInfo, "subject", "");
      _isPrivate = JsonHelper.optBoolean(chatInfo, "is_private", false);

      _creationDate = JsonHelper.optDate(chatInfo, "created_at", new Date());
      _modificationDate = JsonHelper.optDate(chatInfo, "updated_at", new Date());

      _onlineUsersCount = JsonHelper.optInt(chatInfo, "nb_players_online", 0);
   }
}
