/*
 * A chat message not yet sent: its id, its text and a boxed expiry value.
 */
package net.belnetec.androidsdk.chats;

public interface UnsentChatMessage {
    ChatMessageId getId();

    String getMessage();

    Integer getExpiresIn();
}
