// Stand-in for Google Play Billing (not served here): called members only; answers unpaid.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of a product in the older form, read from its JSON: "productId", "description",
 * "original_price" (or "price" when that is absent), "price_amount_micros" and
 * "price_currency_code". The stand-in store never hands these out itself.
 */
public class SkuDetails {

    private final JSONObject json;

    /**
     * @throws JSONException when originalJson is not a JSON object
     */
    public SkuDetails(String originalJson) throws JSONException {
        this.json = new JSONObject(originalJson);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getOriginalPrice() {
        return json.has("original_price") ? json.optString("original_price") : json.optString("price");
    }

    public long getPriceAmountMicros() {
        return json.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }
}
