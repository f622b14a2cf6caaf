package net.belnetec.androidsdk.inapp;

import net.belnetec.androidsdk.common.AsyncTaskListener;

public interface InAppManager {

	/**
	 * Asynchronously initialize billing manager.
	 *
	 * @param callback
	 */
	void init(String publicKey, String platform, InAppFlowScheme flowScheme, PurchaseListener purchaseListener, AsyncTaskListener callback);

	/**
	 * Check if the manager is inited
	 *
	 * @return true if manager was inited
	 */
	boolean isInited();

	/**
	 * Query product information that will be used later on for purchase.
	 */
	void queryProducts(QueryProductsListener listener);

	/**	 
	 * Query product information that will be used later on for purchase.
	 * And also query available products list.
	 */
	void queryAvailableProducts(QueryProductsListener listener);

	/**
	 * Get products list for the given platform, currency and locale.
	 */
	Product[] getProductsList(String platform, String currency, String locale);
	
	/**
	 * Process pending purchases.
	 */
	void processPendingPurchases();

	/**
	 * Launch purchase flow.
	 *
	 * @param product
	 */
	void launchPurchaseFlow(Product product, String payload);

	/**
	 * Launch web purchase flow.
	 *
	 * @param product
	 */
	void purchaseWeb(Product product, String platform, String user_name, String locale, String sessionId);

	/**
	 * Finish purchase.
	 *
	 * @param purchase
	 */
	void finishPurchase(RSLPurchase purchase);

	/**
	 * Confirm web order.
	 *
	 * @param invoice
	 */
	void confirmWebOrder(String invoice);
	
	void onWebResult(String invoice, String orderId, String publicId, String purchaseToken);
	
	void onCloudResult(String orderId, boolean complete, String tpxError);

	String checkPurchaseLog(String externalId);
	
	void setParam(String key, String value);

	/**
	 * Get products data model.
	 *
	 * @return products data model.
	 */
	Product[] getProducts();

	/**
	 * Get previously purchased non-consumable products.
	 */
	Product[] getPurchasedNonConsumables();

	/**
	 * Returns true if a purchase flow is currently running.
	 */
	boolean isPurchaseInProgress();


	/**
	 * Get user country code from store.
	 */
	String getCountry();
	
}
