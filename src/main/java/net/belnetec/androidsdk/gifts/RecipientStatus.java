/*
 * Whether a gift can go to one user, and that user's cooldown.
 */
package net.belnetec.androidsdk.gifts;

import java.util.Date;

public interface RecipientStatus {
    String getUserId();

    boolean isAvailable();

    int getCooldown();

    Date getCooldownEndingDate();
}
