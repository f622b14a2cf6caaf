/*
 * Read-only view of one chat message: its id, text, timestamp, expiry, translation and moderation
 * state.
 */
package net.belnetec.androidsdk.chats;

import java.util.Date;

public interface ChatMessage {

   ChatMessageId getId();

   String getMessage();

   Date getTimestamp();

   Integer getExpiresIn();

   Integer getTranslationState();

   String getTranslation();

   String getModerationState();
}
