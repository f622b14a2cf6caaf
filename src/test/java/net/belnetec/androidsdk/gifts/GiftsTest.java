/*
 * Tests the gift manager against the game server. The player sends gifts to its own id, lists and
 * consumes them, and checks recipient status and cooldown. Failures that come from the server or
 * from checks before any request are tested too. The listeners append to the base class's results,
 * so next() returns lists or "failed:" text in order. authenticatedManager waits for
 * authentication and then builds the manager with the core's users cache.
 */
package net.belnetec.androidsdk.gifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.SdkCore;
import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.SdkTestBase;

import org.junit.Test;

public class GiftsTest extends SdkTestBase {
    private static final String GiftsPath = "/api/v3/gifts";

    private final GiftsQueryListener giftsListener = new GiftsQueryListener() {
        @Override
        public void onTaskSucceeded(List<Gift> gifts) {
            results.add(gifts);
        }

        @Override
        public void onTaskFailed(String error) {
            results.add("failed: " + error);
        }
    };

    private final RecipientsStatusQueryListener statusListener = new RecipientsStatusQueryListener() {
        @Override
        public void onTaskSucceeded(List<RecipientStatus> statuses) {
            results.add(statuses);
        }

        @Override
        public void onTaskFailed(String error) {
            results.add("failed: " + error);
        }
    };

    private GiftManagerImpl authenticatedManager() {
        authenticate();
        waitFor(() -> SdkMain.getAccountManager().isAuthenticated());
        return new GiftManagerImpl(SdkCore.instance().getUsersCache());
    }

    @Test
    public void giftsAreSentQueriedAndConsumed() throws Exception {
        GiftManagerImpl manager = authenticatedManager();
        // The player sends to itself: the stand-in knows no other player.
        String me = SdkMain.getAccountManager().getMainAccount().getId().toString();

        manager.queryRecipientsStatus("coins", new String[] {me}, null, statusListener);
        // The player can receive "coins" before any gift has been sent.
        assertTrue(((RecipientStatus) ((List<?>) next()).get(0)).isAvailable());

        // Sends with payload "100". The call below uses the overload that takes no payload.
        manager.sendGift("coins", me, "100", null, task);
        assertEquals("ok", next());
        manager.sendGift("lives", me, null, task);
        assertEquals("ok", next());
        // The second POST, for "lives", carries no "payload" key.
        assertFalse(server.received("POST", GiftsPath).get(1).has("payload"));

        manager.queryGifts(null, giftsListener);
        List<?> gifts = (List<?>) next();
        assertEquals(2, gifts.size());
        // The gifts come back in the order they were sent, so coins is first.
        Gift coins = (Gift) gifts.get(0);
        assertEquals("coins", coins.getBundleId());
        assertEquals("100", coins.getPayload());
        assertEquals(me, coins.getSender().getId());

        // Consuming coins leaves only lives in the next query.
        manager.consumeGift(coins.getId(), null, task);
        assertEquals("ok", next());
        manager.queryGifts(null, giftsListener);
        gifts = (List<?>) next();
        assertEquals(1, gifts.size());
        assertEquals("lives", ((Gift) gifts.get(0)).getBundleId());

        manager.queryRecipientsStatus("coins", new String[] {me}, null, statusListener);
        RecipientStatus status = (RecipientStatus) ((List<?>) next()).get(0);
        // Sending coins put this recipient on cooldown, and consuming the gift did not lift it.
        assertFalse(status.isAvailable());
        assertTrue(status.getCooldown() > 0);
    }

    @Test
    public void giftRequestsThatCannotSucceedFail() throws Exception {
        GiftManagerImpl manager = authenticatedManager();

        // A random recipient id and an unknown gift id both fail at the server with a 404.
        manager.sendGift("coins", UUID.randomUUID().toString(), null, task);
        assertTrue(String.valueOf(next()).contains("404"));
        manager.consumeGift("no-such-gift", null, task);
        assertTrue(String.valueOf(next()).contains("404"));

        // Checked before any request: the listener hears at once.
        manager.sendGift("", "someone", null, task);
        assertEquals("failed: Empty gift bundle ID", results.get(results.size() - 1));
        // An empty recipient array succeeds with an empty list and sends no POST to the recipients
        // path.
        manager.queryRecipientsStatus("coins", new String[0], null, statusListener);
        assertEquals(0, ((List<?>) results.get(results.size() - 1)).size());
        assertEquals(0, server.count("POST", GiftsPath + "/recipients"));
    }
}
