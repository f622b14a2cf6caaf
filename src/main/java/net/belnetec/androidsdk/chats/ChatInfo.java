/*
 * Read-only summary of a chat: id, subject, dates, online users and privacy.
 */
package net.belnetec.androidsdk.chats;

import java.util.Date;

public interface ChatInfo {
    String getId();

    String getSubject();

    Date getCreationDate();

    Date getModificationDate();

    int getOnlineUsersCount();

    boolean isPrivate();
}
