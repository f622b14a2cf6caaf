/*
 * Builds an immutable message from one element of a server messages array. Only the id is
 * required; every other field falls back to a default or to null.
 */
package net.belnetec.androidsdk.chats;

import java.util.Date;

import net.belnetec.androidsdk.common.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

final class ChatMessageImpl implements ChatMessage {

   private static final String kId = "id";
   private static final String kTimestamp = "created_at";
   private static final String kExpiresIn = "expires_in";
   private static final String kMessage = "message";
   private static final String kTextGroup = "text";
   private static final String kModGroup = "mod";
   private static final String kTransGroup = "trans";
   /**
    * The moderation and translation groups both use the key "state", each within its own nested
    * object.
    */
   private static final String kModState = "state";
   private static final String kTransState = "state";
   private static final String kTransText = "text";
   private static final String tDone = "done";

   private final ChatMessageId _id;
   private final String _message;
   private final Date _timestamp;
   private final Integer _expiresIn;
   private final String _translation;
   private final Integer _translationState;
   private final String _moderationState;

   @Override
   public ChatMessageId getId() { return _id; }

   @Override
   public String getMessage() { return _message; }

   @Override
   public Date getTimestamp() { return _timestamp; }

   @Override
   public Integer getExpiresIn() { return _expiresIn; }

   @Override
   public Integer getTranslationState() { return _translationState; }

   @Override
   public String getTranslation() { return _translation; }

   @Override
   public String getModerationState() { return _moderationState; }

   public ChatMessageImpl(JSONObject json) throws JSONException {
      JSONObject textGroup = JsonHelper.optJsonObject(json, kTextGroup, null);

      // The translation state is encoded as a number. It is 0 when there is no text.trans group, 1
      // when the group exists but its state is not "done" (including when the state is missing),
      // and 2 when it is done, in which case the translation text is read as well.
      Integer trState = 0;
      String trText = null;

      if(textGroup != null) {
         JSONObject translation = JsonHelper.optJsonObject(textGroup, kTransGroup, null);

         if(translation != null) {
            String state = JsonHelper.optString(translation, kTransState, null);
            // Calling equals on the constant handles a null state, which falls to 1.
            if(tDone.equals(state)) {
               trState = 2;
               trText = JsonHelper.optString(translation, kTransText, null);
            }
            else trState = 1;
         }
      }

      String modState = null;
      JSONObject moderation = JsonHelper.optJsonObject(json, kModGroup, null);
      if(moderation != null)
         modState = JsonHelper.optString(moderation, kModState, null);

      // A missing id raises a JSONException, which the query methods catch in order to skip the
      // entry.
      _id = new ChatMessageId(json.getString(kId));
      _message = JsonHelper.optString(json, kMessage, "");
      // A missing or unparsable timestamp falls back to the time of parsing.
      _timestamp = JsonHelper.optDate(json, kTimestamp, new Date());
      _expiresIn = JsonHelper.optInteger(json, kExpiresIn);
      _translationState = trState;
      _translation = trText;
      _moderationState = modState;
   }
}
