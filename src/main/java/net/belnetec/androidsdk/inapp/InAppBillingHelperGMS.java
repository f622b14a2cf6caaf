/*
 * Connects the base helper to the Android BillingClient. initApi builds the client with this
 * object as the purchase-update listener and starts the connection. Setup completion then requests
 * the billing country and reports onInited on the main thread. Product queries, purchase launches,
 * pending-purchase scans and consumes all use the same billingClient, so init must run first.
 * Purchase updates and product details reach the listener on the main looper. Purchased pending
 * items go to the base class's backend validation, and store consume results are only logged.
 */
package net.belnetec.androidsdk.inapp;

import android.os.AsyncTask;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.SdkCore;
import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.AccountImpl;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.Log;

public class InAppBillingHelperGMS extends InAppBillingHelper implements BillingClientStateListener, PurchasesUpdatedListener, ConsumeResponseListener {

    /**
     * Created by initApi. Only isConnected and disposeApi check it for null; every other use
     * dereferences it directly.
     */
    private BillingClient billingClient;
    /**
     * Stays empty until a billing config response succeeds; the config callback writes it and
     * getCountry returns it.
     */
    private String country = "";

    @Override
    public String getPlatform() {
        return "android";
    }

    @Override
    public String getCountry() {
        return country;
    }

    /**
     * Pending purchases are enabled for one-time products, and the client reconnects on its own,
     * so onBillingServiceDisconnected only logs. This object receives both purchase updates and
     * setup results.
     */
    @Override
    protected void initApi() {
        Log.d(tag + "Init GMS Api");

        PendingPurchasesParams pendingParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();

        billingClient = BillingClient.newBuilder(CurrentContextStorage.getAppContext())
                .enableAutoServiceReconnection()
                .enablePendingPurchases(pendingParams)
                .setListener(this)
                .build();
        billingClient.startConnection(this);
    }

    /**
     * endConnection leaves billingClient assigned, so afterwards isConnected depends on isReady.
     */
    @Override
    protected void disposeApi() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }
    @Override
    public boolean isConnected() {
        if (billingClient == null)
            return false;
        else
            return billingClient.isReady();
    }

    /**
     * Needs product details fetched earlier through querySkuDetails, because the flow is built
     * from OriginalProductDetails. The purchase outcome arrives later in onPurchasesUpdated; the
     * code returned here is only logged.
     */
    @Override
    public void launchPurchaseFlow(Product product) {
        SkuDetailsData skuDetailsData = product.getSkuDetails();

        BillingFlowParams billingFlowParams = createBillingFlowParams(skuDetailsData.OriginalProductDetails);
        Log.d(tag + "Launching purchase for " + skuDetailsData.Sku);
        BillingResult result = billingClient.launchBillingFlow(CurrentContextStorage.getActivity(), billingFlowParams);

        Log.d(tag + "launchBillingFlow: " + result.getResponseCode());
    }

    /**
     * Asks the store for owned one-time purchases. Each sku of each PURCHASED purchase is matched
     * against products and gets its own sendPendingConsumeAsync task. Other states are skipped,
     * and a null result, a non-OK code or a null list ends the scan with a log line.
     */
    @Override
    public void processPendingConsume(final InAppFlowScheme flow,
                                      final List<ProductImpl> products) {

        Log.v(tag + "Pending purchases query");
        QueryPurchasesParams params = QueryPurchasesParams
                .newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        billingClient.queryPurchasesAsync(params, new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
            {
                if (billingResult == null)
                {
                    Log.e(tag + "Pending result null");
                    return;
                }

                int result = billingResult.getResponseCode();
                if (result != BillingClient.BillingResponseCode.OK)
                {
                    Log.e(tag + "Pending result: " + result);
                    return;
                }

                if (purchases == null)
                {
                    Log.e(tag + "Pending list null");
                    return;
                }

                int count = purchases.size();
                Log.v(tag + "Pending list: " + count);



                for (int idx = 0; idx < count; ++idx)
                {
                    Purchase purchase = purchases.get(idx);
                    if (purchase == null)
                    {
                        continue;
                    }

                    int state = purchase.getPurchaseState();

                    ArrayList<String> skus = purchase.getSkus();
                    int subCount = skus.size();
                    for (int subIdx = 0; subIdx < subCount; subIdx++)
                    {
                        String sku = skus.get(subIdx);
                        Log.v(tag + "Pending purchase: " + sku + ", state: " + state);

                        if (state == Purchase.PurchaseState.PURCHASED)
                        {
                            ProductImpl product = SearchUtils.findProductBySku(sku, products);
                            // subIdx selects which sku of a multi-sku purchase this RSLPurchase
                            // stands for. The product may be null when the sku is not in products,
                            // and sendPendingConsume then stops.
                            RSLPurchase rslPurchase = new RSLPurchase(purchase, subIdx);
                            rslPurchase.setProduct(product);

                            sendPendingConsumeAsync(rslPurchase, flow);
                        }
                    }
                }
            }
        });

    }

    /**
     * Builds one INAPP product entry per id, in order. On OK, the converted details are posted to
     * the listener on the main thread; on any other code the result is logged and the listener
     * gets no call.
     */
    @Override
    public void querySkuDetails(List<String> idsList) {

        Log.v(tag + "Get products: " + idsList.size());

        List<QueryProductDetailsParams.Product> productsList = new ArrayList<>();
        int count = idsList.size();
        for (int idx = 0; idx < count; idx++) {
            productsList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(idsList.get(idx))
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productsList)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         QueryProductDetailsResult qr) {
                        int rspCode = billingResult.getResponseCode();


                        // Read before the code check so the log line shows the list size, or
                        // "null", even for failed responses.
                        List<ProductDetails> productDetailsList = qr.getProductDetailsList();

                        Log.v(tag + "queryProductDetailsAsync: response " + rspCode + ", "
                                + (productDetailsList == null ? "null" : productDetailsList.size()));
                        if (rspCode != BillingClient.BillingResponseCode.OK) {
                            Log.e(tag + "Error queryProductDetailsAsync: " + rspCode);
                            return;
                        }

                        android.os.Handler mainThread = new android.os.Handler(Looper.getMainLooper());
                        mainThread.post(() -> mListener.onSkuDetails(SkuDetailsData.GetDataListGms(productDetailsList)));
                    }
                }
        );

    }

    private BillingFlowParams createBillingFlowParams(ProductDetails productDetails) {

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                        .setProductDetails(productDetails)
                        // For One-time products, "setOfferToken" method shouldn't be called.
                        .build()
        );

        BillingFlowParams.Builder builder = BillingFlowParams
                .newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList);

        if (SessionId != null && !SessionId.isEmpty()) {
            Log.d(tag + "Purchase session: " + SessionId);
            builder.setObfuscatedProfileId(SessionId);
        }

        String accountId = getMainAccountId();
        if (accountId != null)
        {
            builder.setObfuscatedAccountId(accountId);
        }

        return builder.build();
    }

    /**
     * Returns null when there is no main account, the account has no id, or the lookup throws, so
     * an account problem only drops the account id from the flow.
     */
    private static String getMainAccountId()
    {
        try
        {
            AccountImpl account = SdkInternal.getMainAccount();
            if (account == null)
            {
                return null;
            }

            UUID id = account.getId();
            return (id == null) ? null : id.toString();
        }
        catch (Exception ex)
        {
            Log.e(tag + "Error getting main account id: " + ex.getMessage());
            return null;
        }
    }



    /**
     * Runs on the main thread. A null result reports failure with resolution 0. With a null list,
     * USER_CANCELED reports a cancel with a null sku, DEVELOPER_ERROR or ERROR reports failure
     * with WAIT_DELIVERY, and any other code reports failure with UNKNOWN. With a list, only
     * PURCHASED entries under an OK code produce onPurchaseResult; PENDING and other states
     * produce no callback.
     */
    private void processPurchaseUpdated(BillingResult billingResult, List<Purchase> purchases)
    {
        if (billingResult == null)
        {
            Log.e(tag + "onPurchasesUpdated BillingResult null");
            mListener.onPurchaseResultFailed(null, null, "BillingResult is null", 0);
            return;
        }

        int rspCode = billingResult.getResponseCode();
        Log.d(tag + "onPurchasesUpdated. Result code: " + rspCode);

        if (purchases == null)
        {
            Log.v(tag + "onPurchasesUpdated purchases null: " + rspCode);
            if (rspCode == BillingClient.BillingResponseCode.USER_CANCELED)
            {
                mListener.onPurchaseResultCancel(null);
                return;
            }

            int resolution = RESOLUTION_UNKNOWN;
            if (rspCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR || rspCode == BillingClient.BillingResponseCode.ERROR)
            {
                resolution = RESOLUTION_WAIT_DELIVERY;
            }
            mListener.onPurchaseResultFailed(null, null, "Null purchases. Code: " + rspCode, resolution);
            return;
        }

        int purchaseCount = purchases.size();
        for (int idx = 0; idx < purchaseCount; ++idx)
        {
            Purchase purchase = purchases.get(idx);
            int state = purchase.getPurchaseState();
            ArrayList<String> skus = purchase.getSkus();

            Log.v(tag + "onPurchasesUpdated Process purchase " + idx + ": " + skus.size() + " skus");
            int skuCount = skus.size();

            for (int skuInx = 0; skuInx < skuCount; skuInx++)
            {
                // The code check sits inside the sku loop, so each sku gets its own callback. For
                // example, two purchases of one sku each under USER_CANCELED give two
                // onPurchaseResultCancel calls.
                if (rspCode != BillingClient.BillingResponseCode.OK)
                {
                    if (rspCode == BillingClient.BillingResponseCode.USER_CANCELED)
                    {
                        mListener.onPurchaseResultCancel(skus.get(skuInx));
                        continue;
                    }

                    mListener.onPurchaseResultFailed(skus.get(skuInx), null, billingResult.getDebugMessage(),  0);
                    continue;
                }

                Log.v(tag + "onPurchasesUpdated " + skuInx + ": " + skus.get(skuInx) + " (" + state + ")");
                switch (state)
                {
                    case Purchase.PurchaseState.PURCHASED:
                    {
                        RSLPurchase rslPurchase = purchase == null ? null : new RSLPurchase(purchase, skuInx);
                        mListener.onPurchaseResult(rslPurchase);

                        break;
                    }
                    case Purchase.PurchaseState.PENDING:
                    {
                        break;
                    }
                    default:
                    {
                        Log.v(tag + "onPurchasesUpdated state: " + state);
                        break;
                    }
                }
            }
        }
    }

    /**
     * A null or empty token throws before any store call. Otherwise consumeAsync returns at once
     * and its outcome goes to onConsumeResponse, so a normal return means only that the request
     * was sent.
     */
    @Override
    protected void consume(RSLPurchase purchase) throws InAppPurchaseException {
        String token = purchase.getToken();
        String sku = purchase.getSku();
        if (token == null || token.equals("")) {
            throw new InAppPurchaseException(tag + "Missing token for purchase");
        }

        Log.d(tag + "Consuming sku: " + sku + ", token: " + token);
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getToken())
                        .build();

        billingClient.consumeAsync(consumeParams, this);
    }

    /**
     * Posted to the main looper so processPurchaseUpdated and the listener calls it makes run
     * there, whatever thread the library calls from.
     */
    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases)
    {
        android.os.Handler mainThread = new android.os.Handler(Looper.getMainLooper());
        mainThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                processPurchaseUpdated(billingResult, purchases);
            }
        });
    }


    /**
     * requestCountry starts before onInited is posted, but its answer arrives asynchronously, so
     * country may still be empty when onInited runs. After a failed setup, isConnected is false
     * and requestCountry returns at once.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int code = billingResult.getResponseCode();

        final boolean success = code == BillingClient.BillingResponseCode.OK;
        Log.v(tag + "Billing setup: " + success + " (" + code + ")");

        requestCountry();

        android.os.Handler mainThread = new android.os.Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {mListener.onInited(success);}
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.e(tag + "Billing Service Disconnected");
    }

    /**
     * The result is only logged, so a failed store consume never reaches consume's callers.
     */
    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
    {
        Log.d(tag + "Play Store Consume: " + purchaseToken);
    }


    /**
     * Needs a ready client. The feature check and the config request run on the AsyncTask
     * executor, and the request is made only when BILLING_CONFIG is supported. On success, country
     * is stored and reported to SdkCore.
     */
    private void requestCountry()
    {
        boolean connected = isConnected();
        Log.v(tag + "Request country: " + connected);
        if (!connected)
        {
            Log.e(tag + "RequestCountry error: not connected");
            return;
        }

        AsyncTask.execute(() ->
        {
            BillingResult featureSupportResult = billingClient.isFeatureSupported(BillingClient.FeatureType.BILLING_CONFIG);
            int rspCode = featureSupportResult.getResponseCode();
            if (rspCode != BillingClient.BillingResponseCode.OK)
            {
                Log.e(tag + "RequestCountry error: not supported (" + rspCode + ")");
                return;
            }


            GetBillingConfigParams params =
                    GetBillingConfigParams.newBuilder()
                                          .build();
            billingClient.getBillingConfigAsync(params, new BillingConfigResponseListener()
            {
                @Override
                public void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig)
                {
                    // Process the result
                    int responseCode = billingResult.getResponseCode();
                    // On failure country keeps its previous value, which is empty after the first
                    // setup.
                    if (responseCode != BillingClient.BillingResponseCode.OK || billingConfig == null)
                    {
                        Log.e(tag + "Error getBillingConfigAsync: "  + responseCode);
                        return;
                    }

                    // ISO 3166-1 alpha-2 country code associated with Google Play User's account.
                    country = billingConfig.getCountryCode();
                    Log.v(tag + "Country: " + country);
                    SdkCore.onStoreCountryReported(CurrentContextStorage.getAppContext(), country);
                }
            });
        });
    }
}
