// Stand-in for Google Play Billing (not served here): called members only; answers unpaid.
package com.android.billingclient.api;

public interface BillingConfigResponseListener {

    /**
     * billingConfig is null unless the result is OK.
     */
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
