/*
 * Contract for an account's gifts. It queries received gifts, consumes one by id, sends a bundle
 * with or without a payload, and asks which recipients can get a bundle. Each call answers through
 * a listener.
 */
package net.belnetec.androidsdk.gifts;

import java.util.UUID;

import net.belnetec.androidsdk.common.AsyncTaskListener;

public interface GiftManager {
    void queryGifts(UUID accountId, GiftsQueryListener listener);

    void consumeGift(String giftId, UUID accountId, AsyncTaskListener listener);

    void sendGift(String bundleId, String recipientId, String payload, UUID accountId, AsyncTaskListener listener);

    void sendGift(String bundleId, String recipientId, UUID accountId, AsyncTaskListener listener);

    void queryRecipientsStatus(String bundleId, String[] recipients, UUID accountId,
            RecipientsStatusQueryListener listener);
}
