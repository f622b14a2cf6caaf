/*
 * A received gift: its ids, sending time, payload and sender, with a check on the sender.
 */
package net.belnetec.androidsdk.gifts;

import java.util.Date;

import net.belnetec.androidsdk.users.User;

public interface Gift {
    String getId();

    String getBundleId();

    Date getSendingTime();

    String getPayload();

    boolean checkSender();

    User getSender();
}
