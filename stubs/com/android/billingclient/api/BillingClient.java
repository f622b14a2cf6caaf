// Stand-in for Google Play Billing (not served here): called members only; answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store that never takes money. Once connected it answers:
 * <ul>
 * <li>startConnection: the listener hears OK at once;</li>
 * <li>queryProductDetailsAsync: one ProductDetails per distinct requested id (see ProductDetails);</li>
 * <li>queryPurchasesAsync: OK with the purchases this client made and has not consumed (none
 * while unpaid);</li>
 * <li>launchBillingFlow: returns OK, then the PurchasesUpdatedListener hears USER_CANCELED with a
 * null list, posted to the main looper (or called at once when there is none);</li>
 * <li>consumeAsync: OK with the token, and the purchase of that token is no longer owned;</li>
 * <li>isFeatureSupported: OK for the billing config feature only;</li>
 * <li>getBillingConfigAsync: OK with the country of the device Locale.</li>
 * </ul>
 * Every answer other than launchBillingFlow's reaches its listener on the calling thread before the
 * call returns. Before startConnection and after endConnection calls answer SERVICE_DISCONNECTED.
 * <p>
 * Tests alone may call {@link #setPaidForTests(boolean)}: while it is on, launchBillingFlow
 * delivers OK with one purchased Purchase built from the flow params instead of USER_CANCELED.
 */
public class BillingClient {

    private static final AtomicLong orderCounter = new AtomicLong();

    private static volatile boolean paidForTests;

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final List<Purchase> owned = new ArrayList<>();
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.context = context;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * Test-only hook; main code must never call it. True makes every later launchBillingFlow of
     * every client end in a purchase, false (the default) restores the unpaid store.
     */
    public static void setPaidForTests(boolean paid) {
        paidForTests = paid;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return disconnected();
        }
        if (FeatureType.BILLING_CONFIG.equals(feature)) {
            return result(BillingResponseCode.OK, "");
        }
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported: " + feature);
    }

    /**
     * The activity is not used. A flow whose params name no product, or a product without details,
     * returns DEVELOPER_ERROR and the listener hears nothing.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        if (params == null || params.getProductDetailsParamsList().isEmpty()) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No product to purchase");
        }
        for (BillingFlowParams.ProductDetailsParams line : params.getProductDetailsParamsList()) {
            if (line == null || line.getProductDetails() == null) {
                return result(BillingResponseCode.DEVELOPER_ERROR, "Product details are missing");
            }
        }

        final BillingResult outcome;
        final List<Purchase> purchases;
        if (paidForTests) {
            outcome = result(BillingResponseCode.OK, "");
            purchases = new ArrayList<>();
            purchases.add(createPurchase(params));
            synchronized (owned) {
                owned.addAll(purchases);
            }
        } else {
            outcome = result(BillingResponseCode.USER_CANCELED, "Stand-in store takes no payment");
            purchases = null;
        }
        runOnMainLooper(() -> purchasesUpdatedListener.onPurchasesUpdated(outcome, purchases));
        return result(BillingResponseCode.OK, "");
    }

    /**
     * The purchases made and not consumed yet; empty while unpaid.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!ready) {
            listener.onQueryPurchasesResponse(disconnected(), new ArrayList<Purchase>());
            return;
        }
        List<Purchase> list;
        synchronized (owned) {
            list = new ArrayList<>(owned);
        }
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), list);
    }

    /**
     * Products without an id or a type are left out, and a repeated id is answered once.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener listener) {
        List<ProductDetails> detailsList = new ArrayList<>();
        if (!ready) {
            listener.onProductDetailsResponse(disconnected(), new QueryProductDetailsResult(detailsList));
            return;
        }

        Set<String> seen = new LinkedHashSet<>();
        for (QueryProductDetailsParams.Product product : params.getProductList()) {
            String productId = product.getProductId();
            String productType = product.getProductType();
            if (productId == null || productId.isEmpty() || productType == null) {
                continue;
            }
            if (seen.add(productId)) {
                detailsList.add(new ProductDetails(productId, productType));
            }
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""),
                new QueryProductDetailsResult(detailsList));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        if (!ready) {
            listener.onConsumeResponse(disconnected(), token);
            return;
        }
        if (token == null || token.isEmpty()) {
            listener.onConsumeResponse(result(BillingResponseCode.DEVELOPER_ERROR, "Purchase token is missing"), token);
            return;
        }
        synchronized (owned) {
            owned.removeIf(purchase -> token.equals(purchase.getPurchaseToken()));
        }
        listener.onConsumeResponse(result(BillingResponseCode.OK, ""), token);
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        if (!ready) {
            listener.onBillingConfigResponse(disconnected(), null);
            return;
        }
        String country = Locale.getDefault().getCountry();
        listener.onBillingConfigResponse(result(BillingResponseCode.OK, ""), new BillingConfig(country));
    }

    private Purchase createPurchase(BillingFlowParams params) {
        try {
            JSONArray productIds = new JSONArray();
            for (BillingFlowParams.ProductDetailsParams line : params.getProductDetailsParamsList()) {
                productIds.put(line.getProductDetails().getProductId());
            }

            JSONObject json = new JSONObject();
            json.put("orderId", "GPA.STAND-IN-" + orderCounter.incrementAndGet());
            json.put("packageName", context == null ? "" : context.getPackageName());
            if (productIds.length() == 1) {
                json.put("productId", productIds.getString(0));
            } else {
                json.put("productIds", productIds);
            }
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", "stand-in-token-" + UUID.randomUUID());
            json.put("quantity", 1);
            json.put("acknowledged", false);
            if (params.getObfuscatedAccountId() != null) {
                json.put("obfuscatedAccountId", params.getObfuscatedAccountId());
            }
            if (params.getObfuscatedProfileId() != null) {
                json.put("obfuscatedProfileId", params.getObfuscatedProfileId());
            }
            return new Purchase(json.toString(), "stand-in-signature");
        } catch (JSONException e) {
            throw new IllegalStateException("Cannot build stand-in purchase", e);
        }
    }

    private static void runOnMainLooper(Runnable task) {
        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper == null) {
            task.run();
        } else {
            new Handler(mainLooper).post(task);
        }
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing client is not connected");
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder()
                .setResponseCode(responseCode)
                .setDebugMessage(debugMessage)
                .build();
    }

    public static final class Builder {

        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * The stand-in never loses its connection, so this changes nothing.
         */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        /**
         * The stand-in never reports pending purchases, so the params change nothing.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * @throws IllegalArgumentException when no purchases listener was set
         */
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener is required");
            }
            return new BillingClient(context, listener);
        }
    }

    public static final class BillingResponseCode {

        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {

        public static final String INAPP = "inapp";

        private ProductType() {
        }
    }

    public static final class FeatureType {

        /**
         * Feature name of getBillingConfigAsync, the one optional feature the stand-in supports.
         */
        public static final String BILLING_CONFIG = "ggg";

        private FeatureType() {
        }
    }
}
