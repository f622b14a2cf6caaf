// Stand-in for Google Play Billing (not served here): called members only; answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    /**
     * purchases is null when the flow ended without a purchase (for example USER_CANCELED).
     */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
