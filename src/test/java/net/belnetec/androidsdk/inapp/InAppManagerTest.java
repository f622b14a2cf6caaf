/*
 * Exercises the in-app manager end to end under Robolectric, choosing the store by which services
 * package is registered with the shadow package manager and seeding the catalog on the test server
 * through init. Every listener callback becomes one line in heard, so tests wait on its size and
 * compare its text. Successful purchases are also kept in purchases, so later steps can pass them
 * to finishPurchase and match their tokens against request bodies the server received. Store
 * outcomes are set through test hooks on BillingClient and IapClient. Web flows chain purchaseWeb,
 * startNext and redirect to play out the activities Android would start.
 */
package net.belnetec.androidsdk.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.huawei.hms.iap.IapClient;

import java.util.ArrayList;
import java.util.List;

import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.SdkTestBase;
import net.belnetec.androidsdk.WebActivity;
import net.belnetec.androidsdk.common.AsyncTaskListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class InAppManagerTest extends SdkTestBase {

    /** What the game's listeners heard, one line each. */
    private final List<String> heard = new ArrayList<>();
    /**
     * Purchases from onPurchaseSucceeded in arrival order; index 0 is the first success of the
     * test, whose token the assertions compare with server request bodies.
     */
    private final List<RSLPurchase> purchases = new ArrayList<>();

    /**
     * Each callback is written as a word and the product id; a failure adds errorDetails and
     * responseCode, so a web error reads "failed gems_100 Web purchase error 0".
     */
    private final PurchaseListener purchaseListener = new PurchaseListener() {
        @Override
        public void onPurchaseSucceeded(Product product, RSLPurchase purchase) {
            purchases.add(purchase);
            heard.add("succeeded " + product.getProductId());
        }

        @Override
        public void onPurchaseFailed(Product product, String errorString, String errorDetails, Integer responseCode) {
            // Failure and cancel may arrive without a product, and then print "null" in place of
            // the id.
            heard.add("failed " + (product == null ? null : product.getProductId()) + " " + errorDetails + " " + responseCode);
        }

        @Override
        public void onPurchaseCancelled(Product product) {
            heard.add("cancelled " + (product == null ? null : product.getProductId()));
        }

        @Override
        public void onPurchaseValidationFailed(Product product) {
            heard.add("invalid " + product.getProductId());
        }
    };

    private final AsyncTaskListener initListener = new AsyncTaskListener() {
        @Override
        public void onTaskSucceeded() {
            heard.add("inited");
        }

        @Override
        public void onTaskFailed(String error) {
            heard.add("init failed " + error);
        }
    };

    @After
    public void unpay() {
        // Both paid flags are static, so resetting them after each test keeps a paid store from
        // carrying into the next one.
        BillingClient.setPaidForTests(false);
        IapClient.testPaid = false;
    }

    private static InAppManager inApp() {
        return SdkMain.getInAppManager();
    }

    /**
     * An installed package is how a test decides which store API init can find; with none
     * installed, init on "android" fails, as initWithoutTheStoreServicesFails shows.
     */
    private void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Signs in, puts two offers of the platform in the catalog and inits the in-app manager. */
    private void init(String platform, InAppFlowScheme scheme) {
        // The flag is true for gems_100 and false for no_ads; once bought, no_ads is listed among
        // the purchased non-consumables while gems_100 stays available.
        server.addOffer(platform, "gems_100", platform + ".gems100", true, 0.99, "USD");
        server.addOffer(platform, "no_ads", platform + ".noads", false, 2.99, "USD");
        authenticate();
        // Init is called only after the account has signed in.
        waitFor(() -> SdkMain.getAccountManager().isAuthenticated());
        inApp().setParam("currency", "USD");
        inApp().init(platform, "public-key", scheme, purchaseListener, initListener);
        // Init reports only through initListener, so the first line of heard marks that it
        // finished, whether or not it succeeded.
        waitFor(() -> !heard.isEmpty());
    }

    private static Product product(String id) {
        for (Product product : inApp().getProducts())
            if (product.getProductId().equals(id))
                return product;
        // An unknown id fails the test at the lookup rather than passing a null product on to the
        // manager.
        throw new AssertionError("no product " + id);
    }

    /** Starts the activity the SDK asked for last, as Android would. */
    private <T extends android.app.Activity> T startNext(Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next queued
        // start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the new activity through create, start and resume with the SDK's own
        // intent, so it sees the same extras.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void initOnGooglePlayMatchesTheStoreDetailsToTheCatalog() {
        installPackage("com.google.android.gms");
        init("android", InAppFlowScheme.LocalConsumption);

        assertEquals("[inited]", heard.toString());
        assertTrue(inApp().isInited());
        Product[] products = inApp().getProducts();
        assertEquals(2, products.length);
        assertEquals("gems_100", products[0].getProductId());
        assertEquals("android.gems100", products[0].getSkuDetails().Sku);
        // The price shown is 1.00 USD, not the 0.99 given to addOffer, so the local price does not
        // come from the catalog figure.
        assertEquals("1.00 USD", products[0].getLocalPrice());
        // The currency set through setParam before init is sent as the currency of the first
        // catalog query.
        assertEquals("USD", server.catalogQueries().get(0).get("currency"));
    }

    @Test
    public void googlePlayPurchaseCancelsUnpaidAndIsValidatedAndConsumedWhenPaid() throws Exception {
        installPackage("com.google.android.gms");
        init("android", InAppFlowScheme.LocalConsumption);

        inApp().launchPurchaseFlow(product("gems_100"), "payload");
        waitFor(() -> heard.size() == 2);
        assertEquals("cancelled gems_100", heard.get(1));

        BillingClient.setPaidForTests(true);
        inApp().launchPurchaseFlow(product("gems_100"), "payload");
        waitFor(() -> heard.size() == 3);
        assertEquals("succeeded gems_100", heard.get(2));
        JSONObject validated = server.received("POST", "/api/v3/in_app_purchases/validate").get(0);
        assertEquals("gems_100", validated.getString("identifier"));
        assertEquals(purchases.get(0).getToken(), validated.getString("purchase_token"));
        // Under LocalConsumption nothing is consumed until the game calls finishPurchase.
        assertEquals(0, server.count("PUT", "/api/v3/in_app_purchases/consume"));

        inApp().finishPurchase(purchases.get(0));
        waitFor(() -> server.count("PUT", "/api/v3/in_app_purchases/consume") == 1);
        assertEquals(purchases.get(0).getToken(),
                server.received("PUT", "/api/v3/in_app_purchases/consume").get(0).getString("purchase_token"));
        // Once the consume request is sent, the manager no longer reports a purchase in progress.
        assertFalse(inApp().isPurchaseInProgress());
    }

    @Test
    public void huaweiPurchaseCancelsUnpaidAndIsConsumedRemotelyWhenPaid() throws Exception {
        installPackage("com.huawei.hwid");
        init("huawei", InAppFlowScheme.RemoteConsumption);

        inApp().launchPurchaseFlow(product("gems_100"), "payload");
        // The Huawei flow goes through an InAppActivity, and the outcome only arrives once that
        // activity has been started.
        startNext(InAppActivity.class);
        waitFor(() -> heard.size() == 2);
        assertEquals("cancelled gems_100", heard.get(1));

        IapClient.testPaid = true;
        inApp().launchPurchaseFlow(product("gems_100"), "payload");
        startNext(InAppActivity.class);
        waitFor(() -> heard.size() == 3);
        assertEquals("succeeded gems_100", heard.get(2));
        // The validation body names the platform the purchase came from.
        assertEquals("huawei", server.received("POST", "/api/v3/in_app_purchases/validate").get(0).getString("platform"));
        // Under RemoteConsumption the purchase is consumed before the listener hears of it.
        assertEquals(purchases.get(0).getToken(),
                server.received("PUT", "/api/v3/in_app_purchases/consume").get(0).getString("purchase_token"));
    }

    @Test
    public void initOnHuawei() {
        installPackage("com.huawei.hwid");
        init("huawei", InAppFlowScheme.LocalConsumption);

        assertEquals("[inited]", heard.toString());
        assertEquals(2, inApp().getProducts().length);
    }

    @Test
    public void initOnTheWeb() {
        // No store package is installed here, yet webview init succeeds.
        init("webview", InAppFlowScheme.LocalConsumption);

        assertEquals("[inited]", heard.toString());
        assertEquals(2, inApp().getProducts().length);
    }

    /**
     * Joins the ids in array order into text such as "[gems_100, no_ads]" for comparison with an
     * expected string.
     */
    private static String ids(Product[] products) {
        List<String> ids = new ArrayList<>();
        for (Product product : products)
            ids.add(product.getProductId());
        return ids.toString();
    }

    @Test
    public void productQueriesListTheCatalogAndTheOwnedNonConsumables() {
        installPackage("com.google.android.gms");
        init("android", InAppFlowScheme.LocalConsumption);
        // The robokassa offer is added after init, so it reaches the app only through
        // getProductsList.
        server.addOffer("robokassa", "gems_100", "rk_gems", true, 99, "RUB");
        BillingClient.setPaidForTests(true);
        // A null payload is accepted by launchPurchaseFlow.
        inApp().launchPurchaseFlow(product("no_ads"), null);
        waitFor(() -> heard.size() == 2);

        List<String> queried = new ArrayList<>();
        inApp().queryProducts(products -> queried.add(ids(products)));
        inApp().queryAvailableProducts(products -> queried.add(ids(products)));
        // queryProducts gives the whole catalog, while queryAvailableProducts leaves out no_ads,
        // the non-consumable just bought. The assertion runs without waiting, so the test relies
        // on both callbacks having run by then.
        assertEquals("[[gems_100, no_ads], [gems_100]]", queried.toString());
        assertEquals("[no_ads]", ids(inApp().getPurchasedNonConsumables()));
        // getProductsList queries the server for the named platform with the given currency and
        // locale. This is the second catalog query, after the one init made, which is why index 1
        // is checked.
        Product[] web = inApp().getProductsList("robokassa", "RUB", "ru");
        assertEquals("[gems_100]", ids(web));
        // The offer price 99 is shown with two decimals and the currency, as "99.00 RUB".
        assertEquals("99.00 RUB", web[0].getLocalPrice());
        assertEquals("ru", server.catalogQueries().get(1).get("locale"));
    }

    /** Starts the web purchase of the platform's gems_100 and the InAppActivity it asks for. */
    private InAppActivity purchaseWeb(String platform) {
        // The offer is filed under the payment platform, while the manager itself is inited for
        // "webview".
        server.addOffer(platform, "gems_100", platform + "_gems", true, 99, "RUB");
        init("webview", InAppFlowScheme.LocalConsumption);
        Product product = inApp().getProductsList(platform, "RUB", "ru")[0];
        // "session-1" is sent to the server as custom_data.session_id in the begin request.
        inApp().purchaseWeb(product, platform, "player", "ru", "session-1");
        return startNext(InAppActivity.class);
    }

    /**
     * Opens the WebActivity the InAppActivity asked for, lets its page reach the given URL and
     * hands the result back; returns the URL the page loaded first.
     */
    private static String redirect(InAppActivity inAppActivity, String url) {
        // Takes the intent the InAppActivity sent with startActivityForResult; the call removes it
        // from the queue.
        Intent webIntent = shadowOf(inAppActivity).getNextStartedActivityForResult().intent;
        WebActivity web = Robolectric.buildActivity(WebActivity.class, webIntent).setup().get();
        // The WebActivity's WebView is found as the first child of its content view.
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // Plays the page navigating to the given URL, leaving the WebView client to decide what to
        // do with it.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
        assertTrue(web.isFinishing());
        // Delivers the WebActivity's result code and intent to the InAppActivity, as Android does
        // when the started activity returns.
        shadowOf(inAppActivity).receiveResult(webIntent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void webPurchaseSucceedsWhenThePageReachesTheRedirectAndIsConfirmedOnFinish() throws Exception {
        InAppActivity inAppActivity = purchaseWeb("robokassa");
        JSONObject begun = server.received("POST", "/api/v3/in_app_purchases/begin").get(0);
        assertEquals("gems_100", begun.getString("identifier"));
        assertEquals("session-1", begun.getJSONObject("custom_data").getString("session_id"));

        String loaded = redirect(inAppActivity, "app://xpayment.example/?InvId=1&SignatureValue=abc");
        // The page first loaded a path ending in /pay/ plus the external_id extra that the
        // InAppActivity was started with.
        assertTrue(loaded.endsWith("/pay/" + inAppActivity.getIntent().getStringExtra("external_id")));
        waitFor(() -> heard.size() == 2);
        assertEquals("succeeded gems_100", heard.get(1));

        RSLPurchase purchase = purchases.get(0);
        // checkPurchaseLog returns the log as JSON text whose status is "created" before
        // finishPurchase and "confirmed" once the confirm request has been sent.
        assertEquals("created", new JSONObject(inApp().checkPurchaseLog(purchase.getOrderId())).getString("status"));
        inApp().finishPurchase(purchase);
        waitFor(() -> server.count("PUT", "/api/v3/purchase_logs/" + purchase.getOrderId() + "/confirm") == 1);
        assertEquals("confirmed", new JSONObject(inApp().checkPurchaseLog(purchase.getOrderId())).getString("status"));
    }

    @Test
    public void webPurchaseFailsWhenTheRedirectHasNoSignatureOrTheServerHasNoOffer() {
        // This redirect has no SignatureValue, and the failure arrives with details "Web purchase
        // error" and response code 0.
        redirect(purchaseWeb("robokassa"), "app://xpayment.example/?InvId=1&OutSum=99");
        waitFor(() -> heard.size() == 2);
        assertEquals("failed gems_100 Web purchase error 0", heard.get(1));

        Product product = inApp().getProductsList("robokassa", "RUB", "ru")[0];
        // No xsolla offer exists for gems_100, so the begin request fails and no activity is
        // needed for the failure to arrive.
        inApp().purchaseWeb(product, "xsolla", "player", "ru", null);
        waitFor(() -> heard.size() == 3);
        assertEquals("failed gems_100 Error begin purchase 0", heard.get(2));
    }

    @Test
    public void quasaviaPurchaseIsCancelledUnpaidAndALostResultIsPending() {
        // No redirect is played here; the listener still hears a cancel for the unpaid quasavia
        // order.
        purchaseWeb("quasavia");
        waitFor(() -> heard.size() == 2);
        assertEquals("cancelled gems_100", heard.get(1));

        // The activity is re-created while the web payment is open, and its result is lost.
        server.addOffer("robokassa", "gems_100", "rk_gems", true, 99, "RUB");
        Product product = inApp().getProductsList("robokassa", "RUB", "ru")[0];
        inApp().purchaseWeb(product, "robokassa", "player", "ru", null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // recreate() destroys the InAppActivity and builds a new one, so the result of the web
        // payment never reaches the first instance.
        Robolectric.buildActivity(InAppActivity.class, intent).setup().recreate();
        waitFor(() -> heard.size() == 3);
        // The lost result comes back as a failure with details "PENDING_RESULT" and response code
        // 1.
        assertEquals("failed gems_100 PENDING_RESULT 1", heard.get(2));
        // Exactly one outcome is reported for the lost result.
        assertEquals(3, heard.size());
    }

    @Test
    public void pendingStorePurchasesAreValidatedAndConsumed() throws Exception {
        installPackage("com.google.android.gms");
        init("android", InAppFlowScheme.LocalConsumption);
        BillingClient.setPaidForTests(true);
        // The purchase succeeds, but finishPurchase is never called.
        inApp().launchPurchaseFlow(product("gems_100"), null);
        waitFor(() -> heard.size() == 2);
        // The game never finished the purchase, so the store still holds it.

        inApp().processPendingPurchases();
        waitFor(() -> server.count("PUT", "/api/v3/in_app_purchases/consume") == 1);
        // Validation ran twice, once in the purchase flow and once more for the pending purchase,
        // and the consume followed without any call to finishPurchase.
        assertEquals(2, server.count("POST", "/api/v3/in_app_purchases/validate"));
        assertEquals(purchases.get(0).getToken(),
                server.received("PUT", "/api/v3/in_app_purchases/consume").get(0).getString("purchase_token"));
    }

    @Test
    public void paidWebOrdersAreRecoveredOnceUntilConfirmed() throws Exception {
        InAppActivity inAppActivity = purchaseWeb("quasavia");
        waitFor(() -> heard.size() == 2);
        // The provider took the payment, but the app never heard of it.
        String orderId = inAppActivity.getIntent().getStringExtra("external_id");
        // The test server marks the order as paid, so the pending purchase log returns it.
        server.payOrder(orderId);

        inApp().processPendingPurchases();
        inApp().processPendingPurchases();
        // Two calls in a row make three pending-log queries, yet the recovered order yields a
        // single success.
        waitFor(() -> server.count("GET", "/api/v3/purchase_logs/pending") == 3 && heard.size() == 3);
        assertEquals("succeeded gems_100", heard.get(2));
        // A purchase found this way is flagged as recovered and carries the web order id.
        assertTrue(purchases.get(0).isRecovered());
        assertEquals(orderId, purchases.get(0).getOrderId());

        inApp().finishPurchase(purchases.get(0));
        waitFor(() -> server.count("PUT", "/api/v3/purchase_logs/" + orderId + "/confirm") == 1);
        // A second confirm of the same order sends one more request but brings no further
        // callback.
        inApp().confirmWebOrder(orderId);
        waitFor(() -> server.count("PUT", "/api/v3/purchase_logs/" + orderId + "/confirm") == 2);
        assertEquals(3, heard.size());
    }

    @Test
    public void initWithoutTheStoreServicesFails() {
        init("android", InAppFlowScheme.LocalConsumption);
        // With no store package installed, init on "android" fails with "No inapp api available".
        assertEquals("[init failed No inapp api available]", heard.toString());

        installPackage("com.google.android.gms");
        // Calling init again after installing the package succeeds, so a failed init can be
        // retried.
        inApp().init("android", "public-key", InAppFlowScheme.LocalConsumption, purchaseListener, initListener);
        waitFor(() -> heard.size() == 2);
        assertEquals("inited", heard.get(1));
    }

    @Test
    public void destroyDisposesTheInAppManager() {
        installPackage("com.google.android.gms");
        init("android", InAppFlowScheme.LocalConsumption);
        InAppManager inApp = inApp();

        // onDestroy disposes the manager, after which isInited is false.
        SdkMain.onDestroy(activity);
        assertFalse(inApp.isInited());
        inApp.launchPurchaseFlow(null, null);
        // idle() runs the queued tasks, so any callback from the null purchase would have arrived
        // before the check that none did.
        idle();
        assertEquals("[inited]", heard.toString());
    }
}
