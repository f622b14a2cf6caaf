/*
 * Receives a purchase attempt's outcome: success with its purchase, failure with details,
 * cancellation, or failed validation.
 */
package net.belnetec.androidsdk.inapp;

public interface PurchaseListener
{

    void onPurchaseSucceeded(Product product, RSLPurchase purchase);

    void onPurchaseFailed(Product product, String errorString, String errorDetails, Integer responseCode);

    void onPurchaseCancelled(Product product);

    void onPurchaseValidationFailed(Product product);
}
