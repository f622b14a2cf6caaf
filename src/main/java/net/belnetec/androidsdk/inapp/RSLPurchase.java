/*
 * Holds one purchased SKU in a single shape, whatever its source. It can come from a Google Play
 * Purchase plus an index into its SKUs, from a Huawei PurchaseResultInfo whose JSON is parsed, or
 * from a web order given directly. Every field is fixed at construction except the Product, which
 * setProduct can attach later. The account flag is -1 unless Huawei's JSON provides it.
 */
package net.belnetec.androidsdk.inapp;

import com.android.billingclient.api.Purchase;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchased SKU, from Google Play, from Huawei IAP, or from a web order (which has no token).
 */
public class RSLPurchase {
    private final String mSku;
    private final String mOrderId;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;
    private final int mPurchaseState;
    private final int mAccountFlag;
    private final boolean mRecovered;
    private Product mProduct;

    /**
     * The purchase's SKU at skuIndex.
     */
    public RSLPurchase(Purchase purchase, int skuIndex) {
        // A purchase holding several SKUs yields one instance per index; an index outside the list
        // throws IndexOutOfBoundsException.
        mSku = purchase.getSkus().get(skuIndex);
        mOrderId = purchase.getOrderId();
        mToken = purchase.getPurchaseToken();
        mOriginalJson = purchase.getOriginalJson();
        mSignature = purchase.getSignature();
        mPurchaseState = purchase.getPurchaseState();
        // Google purchases carry no account flag, so this matches a Huawei purchase without one.
        mAccountFlag = -1;
        mRecovered = false;
    }

    /**
     * Reads Huawei's purchase data JSON; a missing account flag is -1.
     */
    public RSLPurchase(PurchaseResultInfo info) {
        mOriginalJson = info.getInAppPurchaseData();
        mSignature = info.getInAppDataSignature();
        JSONObject json;
        try {
            json = new JSONObject(mOriginalJson);
        } catch (JSONException | NullPointerException e) {
            // Missing or malformed data leaves an empty object, so every field below takes its
            // fallback.
            json = new JSONObject();
        }
        // With a null fallback, a missing key gives null rather than an empty string.
        mSku = json.optString("productId", null);
        mOrderId = json.optString("orderId", null);
        mToken = json.optString("purchaseToken", null);
        mPurchaseState = json.optInt("purchaseState", -1);
        mAccountFlag = json.optInt("accountFlag", -1);
        mRecovered = false;
    }

    public RSLPurchase(String sku, Product product, String orderId, boolean recovered) {
        mSku = sku;
        mProduct = product;
        mOrderId = orderId;
        mToken = null;
        mOriginalJson = null;
        mSignature = null;
        // A web order gets purchase state 0 and has no token, JSON or signature.
        mPurchaseState = 0;
        mAccountFlag = -1;
        // Only this constructor can mark a purchase as recovered; the store constructors set
        // false.
        mRecovered = recovered;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public int getAccountFlag() {
        return mAccountFlag;
    }

    public boolean isRecovered() {
        return mRecovered;
    }

    public Product getProduct() {
        return mProduct;
    }

    public void setProduct(Product product) {
        // The Product is the one field that can change after construction.
        mProduct = product;
    }

    @Override
    public String toString() {
        // Only the SKU, order id and recovered flag are printed; the token, JSON and signature
        // stay out of the text.
        return "RSLPurchase{sku=" + mSku + ", orderId=" + mOrderId + ", recovered=" + mRecovered + "}";
    }
}
