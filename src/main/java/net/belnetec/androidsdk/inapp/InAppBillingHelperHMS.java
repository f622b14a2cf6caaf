/*
 * Connects the SDK to the Huawei in-app purchase client and adapts it to the InAppBillingHelper
 * callbacks held in mListener. initApi checks the environment asynchronously; on success it
 * records the store country, reports it to SdkCore and marks the helper ready, which isConnected
 * then reports. Purchases open InAppActivity with the SKU, and the Intent that comes back is
 * turned into listener callbacks by parseHmsResponse. processPendingConsume and querySkuDetails
 * query the client and hand their results to sendPendingConsumeAsync or mListener.onSkuDetails,
 * while consume only logs whether the request succeeded.
 */
package net.belnetec.androidsdk.inapp;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;
import com.safedk.android.utils.Logger;

import java.util.List;

import net.belnetec.androidsdk.SdkCore;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.Log;

public class InAppBillingHelperHMS extends InAppBillingHelper {
	
	/**
	 * Set to true by a successful environment check or by processLoginResult, and never reset in
	 * this class, so isConnected stays true after either one.
	 */
	private boolean mHmsReady;
	/**
	 * Holds the failure Status only when the environment check fails with code 60050; otherwise it
	 * stays null.
	 */
	private Status mEnvResult;
	
	/**
	 * Empty until the environment check succeeds, so getCountry returns "" before then and after a
	 * failed check.
	 */
	private String country = "";
	
	public Status getEnvResult() {
		return mEnvResult;
	};
	
	//----------------------------------------------------------------
	// InAppBillingHelper Methods
	//----------------------------------------------------------------
	
	@Override
	public String getPlatform() {
		return "huawei";
	}
	
	@Override
	public String getCountry() {
		return country;
	}
	
	@Override
	protected void initApi() {
		Log.d("[RSLInapp Helper] Init HMS Api");

		// 判断当前运行环境是否可用
		Task<IsEnvReadyResult> task = Iap.getIapClient(CurrentContextStorage.getActivity()).isEnvReady();
		// The failure path only logs and may keep the status, so mListener.onInited is never
		// called when the environment check fails.
		task.addOnFailureListener(new OnFailureListener() {
			public void onFailure(Exception e) {
				IapApiException apiException = (IapApiException) e;
				Status status = apiException.getStatus();
				int returnCode = status.getStatusCode();
				Log.e("[RSLInapp Helper] Error init HMS: code "
						+ returnCode + " (" + e.getLocalizedMessage() + ")");
				switch(returnCode) {
				case 60050:
					mEnvResult = apiException.getStatus();
					mEnvResult.hasResolution();
					return;
				default:
					return;
				}
			}
		}).addOnSuccessListener(new OnSuccessListener<IsEnvReadyResult>() {
			@Override
			public void onSuccess(IsEnvReadyResult result) {
				int returnCode = result.getReturnCode();
				// The country is stored before it is reported so that getCountry already returns
				// the new value when the SdkCore callback runs.
				country = result.getCountry();
				SdkCore.onStoreCountryReported(CurrentContextStorage.getAppContext(), country);
				Status status = result.getStatus();
				String errMsg = result.getErrMsg();
				Log.v("[RSLInapp Helper] Init HMS Api: " + status + " (code " + returnCode + ", country "+ country +", err " + errMsg + ")");
				mHmsReady = true;
				mListener.onInited(true);
			}
		});

	}
	
	/**
	 * Marks the helper ready and reports a successful init whatever resultCode is; the code is
	 * only logged.
	 */
	public void processLoginResult(int resultCode) {
		Log.v("[RSLInapp Helper] Login result: " + resultCode);
		
		mHmsReady = true;
		mListener.onInited(true);
	}
	
	//----------------------------------------------------------------
	// InAppBillingHelper Methods
	//----------------------------------------------------------------
	
	@Override
	public void launchPurchaseFlow(Product product) {		
		Log.d("[RSLInapp Helper] Launch purchase: " + product.getProductId() + " (" + product.getTitle() + ")");

		// The "code" extra lets InAppActivity tell this store purchase apart from the web flows,
		// which send other codes.
		Intent purchaseIntent = getActivityIntent(InAppActivity.ACTIVITY_CODE_PURCHASE);
		purchaseIntent.putExtra("sku", product.getSkuDetails().Sku);
		// session_id is added only when non-empty, so the activity sees no extra at all rather
		// than an empty one.
		if(SessionId != null && !SessionId.isEmpty()) {
			purchaseIntent.putExtra("session_id", SessionId);
		}
		safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(CurrentContextStorage.getActivity(), purchaseIntent);
	}

	private Intent getActivityIntent(int activityCode) {
		Intent intent = new Intent(CurrentContextStorage.getActivity(), InAppActivity.class);
		intent.putExtra("code", activityCode);
		return intent;
	}
	
	@Override
	protected void disposeApi() {
		
	}
	@Override
	public boolean isConnected() {
		return mHmsReady;
	}

	@Override
	public void processPendingConsume(final InAppFlowScheme flowScheme, final List<ProductImpl> productList) {
		Log.v("[RSLInapp Helper] Pending purchase");

		// Query the purchased and not yet consumed consumables.
		OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
		// Price type 0 restricts the query to consumables, the same type requested in
		// querySkuDetails.
		ownedPurchasesReq.setPriceType(0);
		Task<OwnedPurchasesResult> task = Iap.getIapClient(CurrentContextStorage.getAppContext()).obtainOwnedPurchases(ownedPurchasesReq);
		task.addOnFailureListener(new OnFailureListener() {
			public void onFailure(Exception e) {

				Log.e("[RSLInapp Helper] Error obtaining purchases: " + e.getLocalizedMessage());
			}
		}).addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
			@Override
			public void onSuccess(OwnedPurchasesResult result) {
				if (result == null) {
					Log.e("[RSLInapp Helper] Error obtaining purchases: result null");
					return;
				}
				List<String> inAppPurchaseDataList = result.getInAppPurchaseDataList();
				if (inAppPurchaseDataList == null) {
					Log.e("[RSLInapp Helper] Error obtaining purchases: list null");
					return;
				}
				
				int count = inAppPurchaseDataList.size();
				Log.v("[RSLInapp Helper] Received obtaining purchases: " + count);
				
				// Purchase data and signatures come as two lists that are read in parallel, so
				// signature i must belong to data entry i.
				for(int i = 0; i < count; i++) {
					
					PurchaseResultInfo info = new PurchaseResultInfo();				
					info.setInAppPurchaseData(inAppPurchaseDataList.get(i));
					info.setInAppDataSignature((String) result.getInAppSignature().get(i));
					
					// The product is looked up by the purchase's SKU in the caller's list and
					// attached before the purchase is handed on.
					RSLPurchase purchase = new RSLPurchase(info);
					Product product = SearchUtils.findProductBySku(purchase.getSku(), productList);
					purchase.setProduct(product);
					// Only purchases whose state is 0 are passed to sendPendingConsumeAsync,
					// together with the caller's flow scheme; all others are skipped.
					if(purchase.getPurchaseState() == 0) {
						sendPendingConsumeAsync(purchase, flowScheme);
					}		
				}
			}
		});

	}
	
	
	//----------------------------------------------------------------
	// Parse
	//----------------------------------------------------------------

	public void parseHmsResponse(Intent data, String sku) {
		// Turns the Intent returned by the purchase activity into listener callbacks; sku is used
		// only for the cancel and failure callbacks.
		PurchaseResultInfo purchaseResultInfo = Iap.getIapClient(CurrentContextStorage.getAppContext()).parsePurchaseResultInfoFromIntent(data);		
		int returnCode = purchaseResultInfo.getReturnCode();
		// Only the listed return codes produce a callback, and any other code returns without
		// notifying mListener.
		switch (returnCode) {
		case 0: // success
			mListener.onPurchaseResult(new RSLPurchase(purchaseResultInfo));
			break;
		case 60000: // cancelled
			mListener.onPurchaseResultCancel(sku);
			break;
		case -1:
		case 60051:
			// Both -1 and 60051 report a failure with no order id, the client's error message and
			// a zero error code.
			mListener.onPurchaseResultFailed(sku, null, purchaseResultInfo.getErrMsg(), 0);
			break;
		}
	}

	//----------------------------------------------------------------
	// Hms Methods
	//----------------------------------------------------------------

	@Override
	public void querySkuDetails(List<String> skuList) {
		ProductInfoReq req = new ProductInfoReq();
		// priceType: 0: consumable; 1: non-consumable; 2: auto-renewable subscription
		req.setPriceType(0);

		req.setProductIds(skuList);

		Task<ProductInfoResult> task = Iap.getIapClient(CurrentContextStorage.getAppContext()).obtainProductInfo(req);

		task.addOnFailureListener(new OnFailureListener() {
			public void onFailure(Exception e) {
				Log.e("[RSLInapp Helper] Error Querying HMS SKU details: " + e.getLocalizedMessage());
			}
		}).addOnSuccessListener(new OnSuccessListener<ProductInfoResult>() {
			@Override
			public void onSuccess(ProductInfoResult result) {
				if (result == null) {
					Log.e("[RSLInapp Helper] Error Querying HMS SKU details: productInfoResult is null");
					return;
				}

				List<ProductInfo> productList = result.getProductInfoList();
				Log.d("[RSLInapp Helper] Received HMS products: " + productList.size());
				// SkuDetailsData.GetDataListHms converts the store's ProductInfo list into the
				// SDK's SKU model before it reaches the listener.
				mListener.onSkuDetails(SkuDetailsData.GetDataListHms(productList));
			}
		});
	}
	
	@Override
	protected void consume(RSLPurchase purchase) throws InAppPurchaseException {

		// The request is fire-and-forget: consume returns before the client answers, and the
		// outcome is only logged, never thrown or passed to the listener.
		final ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
		
		final String token = purchase.getToken();
		req.setPurchaseToken(token);

		Task<ConsumeOwnedPurchaseResult> task = Iap.getIapClient(CurrentContextStorage.getAppContext()).consumeOwnedPurchase(req);
		task.addOnFailureListener(new OnFailureListener() {
			public void onFailure(Exception e) {
				Log.e("[RSLInapp Helper] Error consume inapp: " + token + " (" + e.getLocalizedMessage() + ")");
			}
		}).addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
			@Override
			public void onSuccess(ConsumeOwnedPurchaseResult result) {
				Log.v("[RSLInapp Helper] Consume success: " + token);
			}
		});
	}
	
	/**
	 * Logs the call and then starts the activity, returning without action when the Intent is
	 * null.
	 */
	public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity p0, Intent p1) {
		Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
		if (p1 == null) {
			return;
		}
		p0.startActivity(p1);
	}
	
}
