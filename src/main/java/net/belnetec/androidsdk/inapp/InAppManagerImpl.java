/*
 * Sells in-app products through one of three billing back ends, picking a helper by platform
 * string in init and receiving its callbacks through the listener methods. Setup runs in stages.
 * init creates the helper, the helper reports onInited, and queryDataOnStart fetches backend
 * product info on a worker thread and asks the helper for sku details. onSkuDetails then rebuilds
 * the per-platform catalog, validates held purchases on another worker, and only afterwards sets
 * mInited and tells the init listener. Purchases start in launchPurchaseFlow (with a timeout
 * watchdog) or purchaseWeb, and every result path resolves its product from the cached catalog or
 * from mPurchasingProduct. Web orders the backend reports as unconfirmed are recovered and
 * delivered at most once per order id.
 */
package net.belnetec.androidsdk.inapp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.SdkUtils;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONException;

@SuppressWarnings("WeakerAccess")
public class InAppManagerImpl implements InAppManager, InAppBillingHelper.InappListener {
	/**
	 * Codes stored in mCurrentApi: init maps "android" to GMS, "huawei" to HMS and any other
	 * platform string to WEB.
	 */
	public final static int API_GMS = 1;
	public final static int API_HMS = 2;
	public final static int API_WEB = 3;

	// через 128 секунд незавершённая покупка считается упавшей
	public final static int WAIT_PERIOD = 128_000;

    /**
     * Assigned in init before the availability check, so it keeps the chosen API even when that
     * check fails; in this class it is only logged.
     */
    private int mCurrentApi;

    private static final String tag = "[RSLInapp] ";

    // The helper object
    private InAppBillingHelper mHelper;
    /**
     * Set in init once the API is available; finishPurchase, completePurchase,
     * processPendingPurchases and notifyValidationResults all branch on it, so they expect init to
     * have run.
     */
    private InAppFlowScheme mFlowScheme;

    // Listeners
    private AsyncTaskListener mInitListener;
    /**
     * Cleared by dispose and reassigned by the next init; callbacks that null-check it simply skip
     * notification while it is absent.
     */
    private PurchaseListener mPurchaseListener;

    // Load from backend
    private ArrayList<ProductInfo> mProductInfos;

    // Load from Billing
    private ArrayList<SkuDetailsData> mSkuDetails;

    // Product catalogs in memory, keyed by the trimmed lowercase platform.
    private final ConcurrentHashMap<String, List<ProductImpl>> mCatalogs = new ConcurrentHashMap<>();

    /**
     * Normalizes platform names so " HUAWEI " and "huawei" share one catalog entry; null stays
     * null. Locale.ROOT keeps lowercasing the same whatever the device locale is.
     */
    private static String catalogKey(String platform) {
        return platform == null ? null : platform.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Never returns null: a null, blank or unknown platform gives an empty immutable list, so
     * callers can iterate without checks.
     */
    private List<ProductImpl> catalogFor(String platform) {
        String key = catalogKey(platform);
        List<ProductImpl> list = key != null ? mCatalogs.get(key) : null;
        return list != null ? list : Collections.emptyList();
    }

    /**
     * Stores an unmodifiable copy, so later changes to the caller's list do not reach the cache,
     * and replaces any earlier catalog under the same key. A blank key or null products are logged
     * and ignored, leaving the previous catalog in place; an empty list is cached as is.
     */
    private void putCatalog(String platform, List<ProductImpl> products) {
        String key = catalogKey(platform);
        if (key == null || key.isEmpty()) {
            Log.w(tag + "putCatalog: empty platform, catalog not cached");
            return;
        }
        if (products == null) {
            Log.w(tag + "putCatalog: no products for " + key + ", catalog not cached");
            return;
        }
        mCatalogs.put(key, Collections.unmodifiableList(new ArrayList<>(products)));
    }

    // Fetching states
    private boolean mIniting;
    /**
     * Becomes true only in the handler task posted by onSkuDetails after validation results are
     * sent; dispose clears it.
     */
    private boolean mInited;
    /**
     * Set by launchPurchaseFlow and cleared by each result path. The watchdog reads it, and
     * completePurchase passes its negation to the consume task.
     */
    private boolean mPurchaseInProgress;
    /**
     * Incremented once per launchPurchaseFlow. Each watchdog compares it with the value it
     * captured, so a late timeout cannot fail a newer purchase.
     */
    private int mCurrentPurchase;

    /**
     * Volatile because it is written by purchase calls and callbacks and read by resolveProduct,
     * possibly from worker threads, as the fallback product.
     */
    private volatile ProductImpl mPurchasingProduct;

    // Purchases
    private ArrayList<RSLPurchase> mPurchases;
    // Purchases being validated
    private ArrayList<RSLPurchase> mNotValidatedPurchases;

    /**
     * Kept so parameters set before init, or before a re-init creates a fresh helper, are replayed
     * onto the new helper.
     */
    private HashMap<String, String> mParams = new HashMap<>();

    /**
     * Records the parameter for later helpers and forwards it at once to the current helper, if
     * one exists.
     */
    @Override
    public void setParam(String name, String param) {
        mParams.put(name, param);
        if (mHelper != null) {
            mHelper.setParam(name, param);
        }
    }

    @Override
    public void init(String platform, String publicKey, InAppFlowScheme flowScheme,
            PurchaseListener purchaseListener, AsyncTaskListener initListener) {
        Log.v(tag + "Initializing: " + platform + ", " + publicKey);

        // After this class's own dispose the field is null and init continues, so this only
        // catches a helper that reports itself disposed while still referenced.
        if (mHelper != null && mHelper.isDisposed()) {
            if (initListener != null) {
                initListener.onTaskFailed("In-app purchases already disposed");
            }
            return;
        }

        // A second init during setup is refused, not queued. mIniting stays set until onInited
        // fails, the task posted by onSkuDetails runs, or dispose runs.
        if (mIniting) {
            Log.w(tag + "Trying to initialize InAppManager while previous initialization is in progress");
            if (initListener != null) {
                initListener.onTaskFailed("Trying to initialize InAppManager while previous initialization is in progress");
            }
            return;
        }

        // A finished earlier setup is torn down first, which also clears the purchase listener
        // until it is reassigned below.
        if(mInited) {
            dispose();
        }

        mIniting = true;

        // Stays true for the web helper, which has no availability check.
        boolean apiAvailable = true;
        // A switch on a null String throws NullPointerException, so platform must be non-null.
        // Matching is case-sensitive, so "Android" falls through to the web helper even though
        // catalogKey would lowercase it.
        switch (platform) {

            case "android":
                mCurrentApi = API_GMS;
                apiAvailable = SdkUtils.getGmsAvailable(CurrentContextStorage.getAppContext());
                mHelper = new InAppBillingHelperGMS();

                break;

            case "huawei":
                mCurrentApi = API_HMS;
                apiAvailable = SdkUtils.getHmsAvailable(CurrentContextStorage.getAppContext());
                mHelper = new InAppBillingHelperHMS();

                break;

            default:
                mCurrentApi = API_WEB;
                mHelper = new InAppBillingHelperWeb();
                break;

        }

        // By this point mHelper already refers to the new helper, which is never initialized, and
        // the listeners below are not stored.
        if (!apiAvailable) {
            Log.e(tag + "No inapp api available");
            mIniting = false;
            if (initListener != null) {
                initListener.onTaskFailed("No inapp api available");
            }
            return;
        }

        // Calling flowScheme.toString() requires a non-null flow scheme.
        Log.fd(tag + "Starting in-app billing setup with flow scheme '%s'. API: %d", flowScheme.toString(), mCurrentApi);
        mFlowScheme = flowScheme;
        mInitListener = initListener;
        mPurchaseListener = purchaseListener;
        mPurchaseInProgress = false;

        // Both purchase lists are recreated on every setup, dropping anything held from an earlier
        // session.
        mNotValidatedPurchases = new ArrayList<>();
        mPurchases = new ArrayList<>();

        // Parameters are replayed before helper.init so the helper has them during its own setup.
        for (Map.Entry<String, String> p : mParams.entrySet()) {
            mHelper.setParam(p.getKey(), p.getValue());
        }

        // The helper reports its setup outcome back to this object through onInited.
        mHelper.init(publicKey, this);
    }

    /**
     * Does not clear mInitListener, the catalogs, product infos, sku details or delivered order
     * ids. queryDataOnStart also calls it from a worker thread.
     */
    public void dispose() {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        mPurchaseListener = null;
        Log.i(tag + "InAppManager disposed");
        mIniting = false;
        mInited = false;
    }

    @Override
    public boolean isInited() {
        // Short-circuit evaluation keeps mHelper from being dereferenced when setup has not
        // finished. mInited is only true while a helper is set, because dispose clears both.
        return mInited && mHelper.isConnected();
    }

    @Override
    public boolean isPurchaseInProgress() {
        return mPurchaseInProgress;
    }

    /**
     * Null before init and after dispose.
     */
    public InAppBillingHelper getHelper() {
        return mHelper;
    }

    /**
     * Joins each held purchase with its backend product info and sku details. A purchase missing
     * either is skipped with a warning. Returns an empty array when setup has not run.
     */
    @Override
    public Product[] getPurchasedNonConsumables() {
        List<Product> nonConsumables = new ArrayList<>();
        if (mPurchases == null) {
            Log.e(tag + "Looks like IAP not initialized");
        } else {
            // Products to return
            for (RSLPurchase purchase : mPurchases) {
                // Find product info for respective sku
                ProductInfo productInfo = SearchUtils.findProductInfoBySku(purchase.getSku(), mProductInfos);
                if (productInfo == null) {
                    Log.w(tag + "Can't find product info for " + purchase.getSku());
                    continue;
                }
                // Find sku details for respective sku
                SkuDetailsData skuDetailsData = SearchUtils.findSkuDetailsBySku(purchase.getSku(), mSkuDetails);
                if (skuDetailsData == null) {
                    Log.w(tag + "Can't find sku details for " + purchase.getSku());
                    continue;
                }
                // Add product  Non consumables

                nonConsumables.add(ProductImpl.create(productInfo, skuDetailsData));

            }
        }

        Product[] pris = new Product[nonConsumables.size()];
        nonConsumables.toArray(pris);
        return pris;
    }

    @Override
    public Product[] getProducts() {
        List<Product> products = new ArrayList<>();
        // Returns backend products in backend order, dropping any that lack sku details; returns
        // an empty array before setup.
        if (mProductInfos == null) {
            Log.e(tag + "Looks like IAP not initialized");
        } else {
            for (ProductInfo productInfo : mProductInfos) {
                SkuDetailsData skuDetailsData = SearchUtils.findSkuDetailsBySku(productInfo.getSku(), mSkuDetails);
                if (skuDetailsData == null) {
                    Log.w(tag + "Can't find sku details for " + productInfo.getSku());
                    continue;
                }
                products.add(ProductImpl.create(productInfo, skuDetailsData));
            }
        }

        Product[] pris = new Product[products.size()];
        products.toArray(pris);
        return pris;
    }

    @Override
    public Product[] getProductsList(String preferredPlatform, String currency, String lang) {
        ArrayList<ProductImpl> products = null;
        try {
            // Calls the backend directly on the caller's thread. On IOException, JSONException or
            // ServerSideException it returns null rather than an empty array, and the cached
            // catalog is left unchanged.
            products = BackendHelper.getProductsList(preferredPlatform, currency, lang);
        } catch (IOException | JSONException | ServerSideException e) {
            Log.e(tag + "getProductsList failed for " + preferredPlatform + ": " + e.getMessage(), e);
            e.printStackTrace();
            return null;
        }
        Log.v(tag + "getProductsList received: " + products.size());
        // getProductsList returns the catalog fetched from backend, probably without skuDetailsData.
        // The catalog entry is rebuilt later in onSkuDetails.
        putCatalog(preferredPlatform, products);
        // Works as a Product[] because ProductImpl implements Product, which launchPurchaseFlow
        // relies on when it casts back.
        return products.toArray(new Product[0]);
    }

    @Override
    public String checkPurchaseLog(String purchaseData) {
        // Static delegation to the web helper, so no setup is needed.
        return InAppBillingHelperWeb.checkPurchaseLog(purchaseData);
    }

    /**
     * Same selection as getProducts, but the result goes synchronously to the listener on the
     * caller's thread, as an empty array if setup has not run. listener must be non-null.
     */
    @Override
    public void queryProducts(QueryProductsListener listener) {
        List<Product> products = new ArrayList<>();
        if (mProductInfos == null) {
            Log.e(tag + "Looks like IAP not initialized");
        } else {
            for (ProductInfo productInfo : mProductInfos) {
                SkuDetailsData skuDetailsData = SearchUtils.findSkuDetailsBySku(productInfo.getSku(), mSkuDetails);
                if (skuDetailsData == null) {
                    Log.w(tag + "Can't find sku details for " + productInfo.getSku());
                    continue;
                }
                products.add(ProductImpl.create(productInfo, skuDetailsData));
            }
        }

        Product[] pr = new Product[products.size()];
        products.toArray(pr);
        listener.onRequestSucceeded(pr);
    }

    /**
     * Omits products whose sku already has a held purchase. Unlike queryProducts, a missing sku
     * detail only logs and keeps the product with null details. Example: infos A, B, C, a held
     * purchase of B and no details for C give A and C.
     */
    @Override
    public void queryAvailableProducts(QueryProductsListener listener) {
        List<Product> products = new ArrayList<>();
        if (mProductInfos == null) {
            Log.e(tag + "Looks like IAP not initialized");
        } else {
            for (ProductInfo info : mProductInfos) {
                if (SearchUtils.findPurchaseBySku(info.getSku(), mPurchases) != null) {
                    continue;
                }

                SkuDetailsData skuDetailsData = SearchUtils.findSkuDetailsBySku(info.getSku(), mSkuDetails);
                if (skuDetailsData == null) {
                    Log.e(tag + "Can't find sku details for " + info.getSku());
                }
                products.add(ProductImpl.create(info, skuDetailsData));
            }
        }

        Product[] pr = new Product[products.size()];
        products.toArray(pr);
        listener.onRequestSucceeded(pr);
    }

    @Override
    public void launchPurchaseFlow(Product item, String payload) {
        // Checks mInited rather than isInited, so the helper's connection state is not tested
        // here. item must be a ProductImpl, or the cast below throws ClassCastException.
        if (!mInited) {
            Log.e(tag + "IAP not inited");
            if (mPurchaseListener != null) {
                mPurchaseListener.onPurchaseFailed(item, null, "IAP not inited", 0);
            }
            return;
        }

        mPurchaseInProgress = true;

        // Set process id
        final int current = ++mCurrentPurchase;

        final ProductImpl impl = (ProductImpl) item;

        // Remembered so resolveProduct can fall back to it when the result's sku is not in the
        // catalog.
        mPurchasingProduct = impl;
        mHelper.launchPurchaseFlow(impl);


        // new Handler() binds to the calling thread's Looper, so this must be called on a Looper
        // thread such as the main thread, or the constructor throws.
        Handler watchdogHandler = new Handler();
        watchdogHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fails the purchase only if no result cleared the flag and no newer purchase
                // started. Example: purchase 1 finishes and purchase 2 starts; at purchase 1's
                // timeout the counter is 2, not 1, so nothing fires. A timeout is reported with
                // resolution 1 and no order id.
                if (mPurchaseInProgress && mCurrentPurchase == current) {
                    onPurchaseResultFailed(impl.getSku(), null, "Wait period " + WAIT_PERIOD, 1);
                }
            }
        }, WAIT_PERIOD);

    }

    @Override
    public void purchaseWeb(Product item, String platform, String userName, String locale, String sessionId) {
        // Neither checks setup nor sets mPurchaseInProgress. It only records the product for
        // fallback resolution and passes this object as the listener for the web result.
        mPurchasingProduct = (ProductImpl) item;
        InAppBillingHelperWeb.purchase(item, platform, userName, locale, sessionId, this);
    }

    @Override
    public void onWebResult(String sku, String response, String orderId, String platform){
        Log.v(tag + "Web result: " + response);

        // Success is decided solely by the web helper checking the raw response against the
        // platform.
        boolean success = InAppBillingHelperWeb.check(response, platform);

        sendListenerResult(sku, success, orderId, platform);
    }

    @Override
    public void onCloudResult(String sku, boolean success, String orderId){
        Log.v("Cloud result: " + sku + ", " + success + ", " + orderId);
        // Cloud results use the sku as the product identifier and resolve against the
        // "quasavia" catalog.
        sendListenerResult(sku, success, orderId, "quasavia");
    }

    /**
     * A pending outcome is reported as a failure with "PENDING_RESULT" and resolution 1, using
     * accountId as the product identifier. With no listener set, the flag is cleared but
     * mPurchasingProduct is kept.
     */
    public void onWebResultUnknown(String accountId, String orderId, String platform) {
        Log.v(tag + "Web result unknown: " + accountId + ", " + orderId + ", " + platform);
        mPurchaseInProgress = false;
        if (mPurchaseListener == null) {
            return;
        }

        ProductImpl impl = resolveProduct(platform, accountId);
        mPurchasingProduct = null;
        mPurchaseListener.onPurchaseFailed(impl, orderId, "PENDING_RESULT", 1);
    }

    // resolves a product by either its native sku or by the backend productId, from the catalog of the provider.
    private ProductImpl resolveProduct(String platform, String identifier) {
        // An explicit platform wins; otherwise the helper's platform picks the catalog, and with
        // neither the catalog is empty.
        String provider = platform != null ? platform
                : (mHelper != null ? mHelper.getPlatform() : null);
        List<ProductImpl> catalog = catalogFor(provider);
        // A null identifier skips the catalog search and goes straight to the in-flight product,
        // which may itself be null.
        ProductImpl product = identifier != null ? SearchUtils.findProductByAnyId(identifier, catalog) : null;
        if (product != null) {
            return product;
        }
        // The volatile field is read once, so the checks and the return value see the same
        // product. Example: if the "huawei" catalog lacks "gems_100" but the product being bought
        // has productId "gems_100", that product is returned.
        ProductImpl purchasing = mPurchasingProduct;
        if (purchasing != null && (identifier == null || identifier.equals(purchasing.getSku())
                || identifier.equals(purchasing.getProductId()))) {
            return purchasing;
        }
        return null;
    }

    private void sendListenerResult(String sku, boolean success, String orderId, String platform){
        // The failure path resolves the product through the helper's platform, so the platform
        // argument only affects successful results.
        if (!success) {
            onPurchaseResultFailed(sku, orderId, "Web purchase error", 0);
            return;
        }

        ProductImpl product = resolveProduct(platform, sku);

        // A success that cannot be tied to a product is reported as a failure with a null product
        // and resolution 1, and the in-flight state is reset.
        if (product == null) {
            Log.e(tag + "Web purchase success without product: " + sku);
            mPurchaseInProgress = false;
            mPurchasingProduct = null;
            if (mPurchaseListener != null) {
                mPurchaseListener.onPurchaseFailed(null, orderId, "success without product", 1);
            }
            return;
        }

        // false marks a live purchase, so deliverWebPurchase clears the in-progress state and
        // finishPurchase skips server confirmation unless the purchase has no token.
        RSLPurchase purchase = new RSLPurchase(sku, product, orderId, false);
        deliverWebPurchase(purchase);
    }

    // Orders already delivered to the listener; a repeated delivery of the same order is skipped.
    private final HashSet<String> mDeliveredWebOrders = new HashSet<>();

    private void deliverWebPurchase(final RSLPurchase purchase) {
        String orderId = purchase.getOrderId();
        // Guarded by the set's own lock because recovery delivers from worker threads. HashSet.add
        // returns false for an id already present. Null order ids are never recorded, so they are
        // delivered every time. The set is never cleared, not even by dispose.
        synchronized (mDeliveredWebOrders) {
            if (orderId != null && !mDeliveredWebOrders.add(orderId)) {
                Log.v(tag + "Web order already delivered: " + orderId);
                return;
            }
        }

        // Recovered orders leave the in-progress state alone, so a concurrent live purchase is not
        // disturbed.
        if (!purchase.isRecovered()) {
            mPurchaseInProgress = false;
            mPurchasingProduct = null;
        }

        // Posted to the main looper so the listener always runs on the main thread. The listener
        // is read when the task runs, so a dispose in between drops the notification.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mPurchaseListener != null) {
                    mPurchaseListener.onPurchaseSucceeded(purchase.getProduct(), purchase);
                }
            }
        });
    }

    @Override
    public void finishPurchase(RSLPurchase purchase) {
        // Server confirmation is only for purchases that have an order id and are either recovered
        // or carry no token. It runs before any local consumption.
        if (purchase != null && purchase.getOrderId() != null
                && (purchase.isRecovered() || purchase.getToken() == null)) {
            // recovered web orders and purchases without a token are confirmed on the server
            confirmWebOrder(purchase.getOrderId());
        }
        // Only LocalConsumption acts here. Other schemes get at most the server confirmation
        // above, since completePurchase already handled their consumption.
        switch (mFlowScheme) {
            case LocalConsumption:
                if (purchase != null) {
                    Log.fd(tag + "Purchase %s of product %s(%s) finished", purchase.getOrderId(), purchase.getProduct().getProductId(), purchase.getSku());
                    // Consumables are consumed and dropped from the held list. Non-consumables
                    // stay held and go to sendConsumeAsyncInternal. purchase.getProduct() must be
                    // non-null.
                    if (purchase.getProduct().isConsumable()) {
                        mHelper.consumeAsyncInternal(purchase, true, false);
                        mPurchases.remove(purchase);
                    } else {
                        mHelper.sendConsumeAsyncInternal(purchase);
                    }
                }
                break;
        }
    }

    // notifies the backend on a low-priority background thread that a web order has been delivered
    @Override
    public void confirmWebOrder(final String orderId) {
        // Null or empty ids are ignored. The call runs on its own low-priority thread and reports
        // nothing back to the caller.
        if (orderId == null || orderId.isEmpty()) {
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.v(tag + "Confirm web order: " + orderId);
                BackendHelper.confirmWebOrder(orderId);
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    // consumes pending purchases through the helper and recovers unconfirmed web orders
    @Override
    public void processPendingPurchases() {
        // Runs on the calling thread, the onSkuDetails worker during setup, and needs a live
        // helper. It passes the current platform's catalog for matching.
        mHelper.processPendingConsume(mFlowScheme, catalogFor(mHelper.getPlatform()));
        recoverWebPurchases();
    }

    // fetches unconfirmed web orders from the backend and delivers them to the listener
    private void recoverWebPurchases() {
        // Skipped without a listener, because every delivery would be dropped anyway.
        if (mPurchaseListener == null) {
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception stops the loop: orders delivered before it stay delivered, and
                    // the rest wait for a later call. Failures are only logged at verbose level.
                    for (BackendHelper.WebOrder order : BackendHelper.getUnconfirmedWebOrders()) {
                        deliverRecoveredWebOrder(order);
                    }
                } catch (Exception e) {
                    Log.v(tag + "web recovery skipped: " + e.getMessage());
                }
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    // orders missing from the catalog are delivered with a synthetic consumable product
    private void deliverRecoveredWebOrder(BackendHelper.WebOrder order) {
        // A catalog hit, or a matching in-flight product, is used when available.
        ProductImpl product = resolveProduct(order.Provider, order.Identifier);
        if (product == null) {
            // The synthetic product reuses the order identifier as sku, product id and title,
            // takes price and currency from the order, and has an empty content map.
            product = new ProductImpl(order.Identifier);
            product.setProductId(order.Identifier);
            product.setConsumable(true);
            product.setCurrency(order.Currency);
            product.setPrice(order.Price);
            product.setLocalPrice(order.LocalPrice);
            product.setTitle(order.Identifier);
            product.setPlatform(order.Provider);
            product.setSkuDetails(new SkuDetailsData(order.Identifier, order.Price, order.LocalPrice));
            product.setContent(new HashMap<>());
        }
        // true marks the purchase as recovered, so finishPurchase confirms order.Id with the
        // server.
        RSLPurchase purchase = new RSLPurchase(order.Identifier, product, order.Id, true);
        deliverWebPurchase(purchase);
    }

    @Override
    public String getCountry() {
        // Returns an empty string, never null, before setup or after dispose.
        if (mHelper == null) {
            return "";
        }
        return mHelper.getCountry();
    }

    @Override
    public void onSkuDetails(List<SkuDetailsData> skuDetails) {
        Log.v(tag + "Total products details count: " + skuDetails.size());

        // The list is copied so later changes to the helper's list do not reach mSkuDetails.
        mSkuDetails = new ArrayList<>(skuDetails);

        // Rebuild the catalog for the current platform from the backend product info and the sku details
        putCatalog(mHelper.getPlatform(), BackendHelper.createProducts(mProductInfos, mSkuDetails));

        // filled on the worker thread, applied on the handler's thread
        final List<RSLPurchase> validPurchases = new ArrayList<>();
        final List<RSLPurchase> invalidPurchases = new ArrayList<>();

        // Runs before the worker starts, so purchases without a catalog product are already
        // removed when getConsumablePurchases reads mPurchases.
        setProductsForPurchases();

        // Bound to the thread that delivers sku details, which must have a Looper; the setup
        // result is applied on that thread.
        final Handler h = new Handler();
        Thread watcherThread = new Thread(new Runnable() {
            public void run() {
                processPendingPurchases();
                // Sorts the held consumable purchases into the valid and invalid lists and also
                // receives the not-yet-validated ones.
                BackendHelper.validatePurchaseList(mHelper.getPlatform(), getConsumablePurchases(), mFlowScheme, validPurchases, invalidPurchases, mNotValidatedPurchases);
                // Covers disposal during the backend calls: the failure is reported, and dispose
                // resets the state.
                if (mHelper == null || mHelper.isDisposed()) {
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mInitListener != null) {
                                mInitListener.onTaskFailed("Trying to init InAppManager that is already disposed");
                            }
                            mIniting = false;
                            dispose();
                        }
                    });
                } else {
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because dispose can run between the post and the
                            // task's execution.
                            if (mHelper == null || mHelper.isDisposed()) {
                                if (mInitListener != null) {
                                    mInitListener.onTaskFailed("Trying to init InAppManager that is already disposed");
                                }
                            } else {
                                // Validation callbacks run before mInited becomes true and before
                                // onTaskSucceeded, so the listener sees restored purchases first.
                                notifyValidationResults(validPurchases, invalidPurchases);
                                mInited = true;
                                Log.v(tag + "In-app billing setup finished");
                                if (mInitListener != null) {
                                    mInitListener.onTaskSucceeded();
                                }
                            }
                            // Cleared on both branches so another init can start.
                            mIniting = false;
                        }
                    });
                }
            }
        });
        watcherThread.setPriority(Thread.MIN_PRIORITY);
        watcherThread.start();


    }

    @Override
    public void onPurchaseResultCancel(String sku) {
        Log.v(tag + "Purchase cancelled");
        // The product is resolved before mPurchasingProduct is cleared, so the in-flight fallback
        // still applies; the helper's platform selects the catalog.
        ProductImpl product = resolveProduct(null, sku);
        mPurchaseInProgress = false;
        mPurchasingProduct = null;
        if (mPurchaseListener != null) {
            mPurchaseListener.onPurchaseCancelled(product);
        }
    }

    @Override
    public void onPurchaseResult(RSLPurchase purchase) {

        // This method calls mPurchaseListener without a null check, so it expects a listener to be
        // set.
        ProductImpl product = purchase != null ? resolveProduct(mHelper.getPlatform(), purchase.getSku()) : null;
        if (purchase == null) {
            // Purchase was not completed
            mPurchaseInProgress = false;
            mPurchasingProduct = null;
            mPurchaseListener.onPurchaseCancelled(product);
        }
        else if (product == null) {
            // no product found in the catalog by SKU – we can't validate the signature, we'll try later
            if (!mNotValidatedPurchases.contains(purchase)) {
                mNotValidatedPurchases.add(purchase);
            }
            mPurchaseInProgress = false;
            mPurchasingProduct = null;
            mPurchaseListener.onPurchaseFailed(null, null, "catalog miss", 1);
        } else {
            // Purchase was completed
            purchase.setProduct(product);
            // The purchase counts as not validated until completePurchase returns normally. If
            // completePurchase throws, it stays queued.
            if (!mNotValidatedPurchases.contains(purchase)) {
                mNotValidatedPurchases.add(purchase);
            }

            try {
                completePurchase(purchase);
            } catch (Exception e) {
                Log.e(tag + "Purchase failed", e);
                mPurchaseInProgress = false;
                mPurchasingProduct = null;
                mPurchaseListener.onPurchaseFailed(product, null, e.getMessage(), 0);
                return;
            }

            mPurchasingProduct = null;

            // Remove purchase from the not validated ones
            mNotValidatedPurchases.remove(purchase);
            // Only non-consumables are held, because consumables are consumed inside
            // completePurchase.
            if (!product.isConsumable()) {
                // Purchase is non consumable
                // Adding to purchases list
                mPurchases.add(purchase);
            }
        }
    }

    @Override
    public void onPurchaseResultFailed(String sku, String orderId, String message, int resolution) {
        Log.v("onPurchaseResultFailed: " + sku + ", externalId" + orderId + ", error: " + message + ", resolution: " + resolution);

        // Also reached from the watchdog and from failed web results. The product is resolved
        // before mPurchasingProduct is cleared, so the fallback can still match it.
        mPurchaseInProgress = false;
        ProductImpl product = resolveProduct(null, sku);
        mPurchasingProduct = null;
        if (mPurchaseListener != null) {
            mPurchaseListener.onPurchaseFailed(product, orderId, message, resolution);
        }
    }

    @Override
    public void onInited(boolean result) {
        Log.v(tag + "In-app billing setup finished: " + result);
        // Success continues with the backend query; the listener is told of success only later,
        // from onSkuDetails.
        if (result) {
            queryDataOnStart();
        } else {
            if (mInitListener != null) {
                mInitListener.onTaskFailed("Error init purchase");
            }
            // Only mIniting is reset: the helper stays assigned and mInited keeps its earlier
            // value.
            mIniting = false;
        }
    }

    /**
     * Always reports a failure using the exception's message and resolution 0, so e must be
     * non-null.
     */
    public void handlePurchaseResult(String sku, Exception e) {

        ProductImpl product = resolveProduct(null, sku);
        mPurchaseInProgress = false;
        mPurchasingProduct = null;
        if (mPurchaseListener != null) {
            mPurchaseListener.onPurchaseFailed(product, null, e.getMessage(), 0);
        }
    }

    private void queryDataOnStart() {
        Log.v(tag + "Get RSL products");

        // Bound to the thread that called onInited, which therefore needs a Looper.
        final Handler h = new Handler();
        Thread worker = new Thread(new Runnable() {
            public void run() {
                Log.v(tag + "Querying data on start...");
                try {
                    // Uses the helper's platform, currency and locale. On success, setup continues
                    // when the helper calls onSkuDetails.
                    mProductInfos = BackendHelper.queryProductInfo(mHelper.getPlatform(), mHelper.Currency, mHelper.Locale);
                    mHelper.queryInappSkuDetails(mProductInfos);
                } catch(final Exception e) {
                    Log.e(tag + "IAP Initialization failed", e);
                    final String msg = e.getMessage();
                    // A failure is posted only while the helper is still live, so a setup that was
                    // disposed elsewhere is not reported a second time.
                    if (mHelper != null && !mHelper.isDisposed()) {
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mInitListener != null) {
                                    mInitListener.onTaskFailed(msg);
                                }
                            }
                        });
                    }
                    // Runs on the worker thread, possibly before the posted failure task. dispose
                    // does not clear mInitListener, so that task can still notify the listener.
                    dispose();
                }
            }
        });
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    @SuppressWarnings("unchecked")
    protected void setProductsForPurchases() {
        // A purchase whose sku is not in the catalog keeps any product it already had, so only
        // purchases that never received one are removed below.
        List<ProductImpl> pList = catalogFor(mHelper.getPlatform());
        for (RSLPurchase p : mPurchases) {
            ProductImpl product;
            product = SearchUtils.findProductBySku(p.getSku(), pList);
            if (product == null) {
                Log.w(tag + "Product for sku " + p.getSku() + " not found");
                continue;
            }
            p.setProduct(product);
        }

        // The index advances only when nothing is removed, because removal shifts the next element
        // into slot i. Example: [A(no product), B(no product), C] removes at 0 twice, keeps C,
        // then ends.
        for (int i = 0; i < mPurchases.size(); ) {
            if (mPurchases.get(i).getProduct() == null) {
                mPurchases.remove(i);
                continue;
            }
            ++i;
        }
    }

    private void completePurchase(RSLPurchase purchase) throws Exception {
        boolean success = true;

        Log.v(tag + "Creating validator on thread with ID: " + Thread.currentThread().getId());

        final String sku = purchase.getSku();

        // Validation runs synchronously on the calling thread. An invalid result reports
        // validation failure and returns normally, without throwing.
        PurchaseValidationTask validationTask = PurchaseValidationTask.validate(purchase, mFlowScheme, mHelper.getPlatform());

        if(!validationTask.getResult()) {
            Log.w(tag + "Purchase of " + sku + " IS NOT VALID: " + validationTask.getError());
            mPurchaseInProgress = false;
            mPurchaseListener.onPurchaseValidationFailed(purchase.getProduct());
            return;
        }

        switch (mFlowScheme) {
            // Local consumption is deferred until finishPurchase, so verification alone counts as
            // success here.
            case LocalConsumption:
                Log.fd(tag + "Purchase '%s' verified", purchase.toString());
                break;
            case RemoteConsumption:
                Log.fd(tag + "Purchase '%s' verified and consumed by remote side", purchase.toString());
                if (purchase.getProduct().isConsumable()) {
                    // Consumables go through the remote consume task; results 1 and 2 lead to a
                    // local TryConsume, and any other result is reported as "Consume failed".
                    final PurchaseConsumeTask task = PurchaseConsumeTask.consume(purchase, mHelper.getPlatform(), !mPurchaseInProgress);
                    final int result = task.getResult();
                    if (result == 1 || result == 2) {
                        mHelper.TryConsume(purchase);
                    } else {
                        success = false;
                    }
                } else {
                    mHelper.sendConsumeAsyncInternal(purchase);
                }

                Log.v(tag + "Purchase complete: " + sku);
                break;
            // A scheme other than the two handled above ends in a failure callback.
            default:
                success = false;
                Log.e(tag + "Unknown scheme: " + mFlowScheme);
                break;
        }

        mPurchaseInProgress = false;
        if (!success) {
            mPurchaseListener.onPurchaseFailed(purchase.getProduct(), null, "Consume failed", 0);
            return;
        }
        mPurchaseListener.onPurchaseSucceeded(purchase.getProduct(), purchase);
    }

    /**
     * Consumability comes from the backend product info, not the catalog. Purchases without info
     * are skipped and so are not sent for validation.
     */
    private List<RSLPurchase> getConsumablePurchases() {
        List<RSLPurchase> consumablePurchases = new ArrayList<>();
        for (RSLPurchase p : mPurchases) {
            // Find product info for respective sku
            ProductInfo productInfo  = SearchUtils.findProductInfoBySku(p.getSku(), mProductInfos);
            if (productInfo == null) {
                Log.w(tag + "Can't find product info for " + p.getSku());
                continue;
            }

            if (productInfo.isConsumable()) {
                consumablePurchases.add(p);
            }
        }

        return consumablePurchases;
    }

    /**
     * Runs on the handler thread before mInited is set, and reports each result to the listener.
     */
    private void notifyValidationResults(List<RSLPurchase> validPurchases, List<RSLPurchase> invalidPurchases) {
        List<ProductImpl> pList = catalogFor(mHelper.getPlatform());
        // Remove invalid purchases and notify about valid ones
        for (RSLPurchase p : invalidPurchases) {
            try {
                ProductImpl product = SearchUtils.findProductBySku(p.getSku(), pList);
                if (product == null) {
                    Log.w(tag + "Product for sku " + p.getSku() + " not found");
                } else {
                    // Invalid purchases are consumed locally and reported as validation failures.
                    // Without a catalog product they are only logged.
                    mHelper.consumeAsyncInternal(p, false, false);
                    mPurchaseInProgress = false;
                    mPurchaseListener.onPurchaseValidationFailed(product);
                }
            } catch (Exception e) {
                Log.e(tag + "Exception", e);
            }
            // Removal sits outside the try, so an invalid purchase leaves the held list even when
            // consumption or the callback throws.
            mPurchases.remove(p);
        }

        for (RSLPurchase p : validPurchases) {
            Product product = SearchUtils.findProductBySku(p.getSku(), pList);
            if (product == null) {
                Log.w(tag + "Product for sku " + p.getSku() + " not found");
                // A valid purchase without a catalog product is dropped with no callback.
                mPurchases.remove(p);
                continue;
            }

            if (product.isConsumable()) {
                // Only RemoteConsumption has a case here. Under LocalConsumption a consumable
                // stays held until finishPurchase consumes it.
                switch (mFlowScheme) {
                    case RemoteConsumption:
                        // Consumed at backend. Consume locally and remove from purchases
                        mHelper.consumeAsyncInternal(p, false, false);
                        mPurchases.remove(p);
                        break;
                }
            }

            mPurchaseInProgress = false;
            mPurchaseListener.onPurchaseSucceeded(product, p);
        }
    }
}
