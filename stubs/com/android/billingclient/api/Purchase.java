// Stand-in for Google Play Billing (not served here): called members only; answers unpaid.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: the original JSON and its signature. Every getter reads the
 * JSON: "orderId", "packageName", "productIds" (array) or "productId", "purchaseToken",
 * "purchaseTime", "purchaseState", "acknowledged", "quantity".
 * <p>
 * "purchaseState" holds the store's own value, not a PurchaseState constant: 0 is purchased, 2 is
 * pending, any other value is unspecified, and an absent value counts as purchased.
 */
public class Purchase {

    private static final int JSON_STATE_PURCHASED = 0;
    private static final int JSON_STATE_PENDING = 2;

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    /**
     * @throws JSONException when originalJson is not a JSON object
     */
    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Null when the JSON has no order id.
     */
    public String getOrderId() {
        String orderId = json.optString("orderId");
        return orderId.isEmpty() ? null : orderId;
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    /**
     * The product ids of this purchase, in JSON order; empty when the JSON names none.
     */
    public List<String> getProducts() {
        return getSkus();
    }

    /**
     * Same ids as getProducts, as a new list on every call.
     */
    public ArrayList<String> getSkus() {
        ArrayList<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int idx = 0; idx < ids.length(); idx++) {
                products.add(ids.optString(idx));
            }
        } else if (json.has("productId")) {
            products.add(json.optString("productId"));
        }
        return products;
    }

    /**
     * Null when the JSON has no token.
     */
    public String getPurchaseToken() {
        String token = json.optString("purchaseToken");
        return token.isEmpty() ? null : token;
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        switch (json.optInt("purchaseState", JSON_STATE_PURCHASED)) {
            case JSON_STATE_PURCHASED:
                return PurchaseState.PURCHASED;
            case JSON_STATE_PENDING:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", false);
    }

    public int getQuantity() {
        return json.optInt("quantity", 1);
    }

    @Override
    public String toString() {
        return "Purchase: " + originalJson;
    }

    public static final class PurchaseState {

        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }
}
