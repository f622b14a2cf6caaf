// Stand-in for Huawei IAP (not served here): called members only; answers unpaid.
// The environment is ready, product infos carry only the requested ids, nothing is owned,
// consuming succeeds, and a purchase resolves to a user cancel unless a test sets testPaid.
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class IapClient {

    /**
     * Test-only hook. False (the default) means every purchase ends as a user cancel. When a test
     * sets it to true, parsePurchaseResultInfoFromIntent answers success with purchase data JSON
     * for the product named in the result intent, plus a signature. No main code sets it.
     */
    public static volatile boolean testPaid = false;

    /** Extras of the result intent prepared by createPurchaseIntent. */
    private static final String EXTRA_PRODUCT_ID = "stand_in_product_id";
    private static final String EXTRA_DEVELOPER_PAYLOAD = "stand_in_developer_payload";

    private static final String STAND_IN_SIGNATURE = "stand-in-signature";

    IapClient() {
    }

    public Task<IsEnvReadyResult> isEnvReady() {
        Status status = new Status(OrderStatusCode.ORDER_STATE_SUCCESS, "success");
        return Task.forResult(new IsEnvReadyResult(OrderStatusCode.ORDER_STATE_SUCCESS, "", "", status));
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> infos = new ArrayList<>();
        List<String> ids = req.getProductIds();
        if (ids != null) {
            for (String id : ids) {
                infos.add(new ProductInfo(id));
            }
        }
        return Task.forResult(new ProductInfoResult(infos));
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        return Task.forResult(new OwnedPurchasesResult(
                Collections.<String>emptyList(), Collections.<String>emptyList()));
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        return Task.forResult(new ConsumeOwnedPurchaseResult());
    }

    /**
     * Succeeds with a status whose resolution starts nothing and posts a result intent, naming
     * the product, back to the activity.
     */
    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        Intent resultData = new Intent();
        resultData.putExtra(EXTRA_PRODUCT_ID, req.getProductId());
        resultData.putExtra(EXTRA_DEVELOPER_PAYLOAD, req.getDeveloperPayload());
        int resultCode = testPaid ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        Status status = new Status(OrderStatusCode.ORDER_STATE_SUCCESS, "success", resultCode, resultData);
        return Task.forResult(new PurchaseIntentResult(status));
    }

    /**
     * Unpaid (the default) or a null intent: a user cancel. With testPaid set: success, with
     * purchase data for the product the intent names ("" when it names none).
     */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        PurchaseResultInfo info = new PurchaseResultInfo();
        if (!testPaid || data == null) {
            info.setReturnCode(OrderStatusCode.ORDER_STATE_CANCEL);
            info.setErrMsg("cancelled by user");
            return info;
        }
        String productId = data.getStringExtra(EXTRA_PRODUCT_ID);
        String payload = data.getStringExtra(EXTRA_DEVELOPER_PAYLOAD);
        info.setReturnCode(OrderStatusCode.ORDER_STATE_SUCCESS);
        info.setErrMsg("success");
        info.setInAppPurchaseData(purchaseDataJson(productId == null ? "" : productId, payload));
        info.setInAppDataSignature(STAND_IN_SIGNATURE);
        return info;
    }

    private static String purchaseDataJson(String productId, String developerPayload) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "stand-in-order-" + UUID.randomUUID());
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", "stand-in-token-" + UUID.randomUUID());
            json.put("consumptionState", 0);
            if (developerPayload != null) {
                json.put("developerPayload", developerPayload);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
