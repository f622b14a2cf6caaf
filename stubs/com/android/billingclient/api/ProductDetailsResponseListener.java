// Stand-in for Google Play Billing (not served here): called members only; answers unpaid.
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {

    /**
     * result is never null; its list is empty when nothing was found or the call failed.
     */
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
