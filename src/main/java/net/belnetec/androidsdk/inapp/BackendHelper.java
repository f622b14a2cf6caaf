/*
 * Static helpers for the in-app purchase backend. They fetch the product catalogue with an
 * unauthenticated GET, list and confirm the device's unconfirmed web orders, validate purchases
 * with a POST and report consumption with a PUT. Responses are parsed as org.json objects or
 * arrays. Validation and consumption turn some server failures into return values instead of
 * exceptions, and validatePurchaseList runs validation over a batch and sorts each purchase into
 * one of three caller lists. No state is shared between calls except the log tag.
 */
package net.belnetec.androidsdk.inapp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.impl.DeviceCredentials;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendHelper
{
    /**
     * A plain holder filled by getUnconfirmedWebOrders. Its string fields are null when the
     * backend omits the matching key.
     */
    public static class WebOrder
    {
        public String Id;
        public String Identifier;
        public String Provider;
        public String Currency;
        public String LocalPrice;
        public String TransactionId;
        /**
         * A major-unit amount derived from the integer "product_value": 1999 becomes 19.99f.
         */
        public float Price;
    }

    /**
     * Result codes returned by sendPurchaseConsumed, chosen from the response status or the HTTP
     * error code.
     */
    public static interface PurchaseConsumeResponse
    {
        int FAILED = 0; // failed
        int SUCCESS = 1; // consumed successfully
        /**
         * Chosen for any HTTP 400 reply, whatever the body says.
         */
        int CONSUMED = 2; // consumed already (400)
        int NOT_FOUND = 3; // 404 from backend
    }

    /**
     * Sends an unauthenticated GET to the catalogue URL; the body must be a JSON array of objects,
     * otherwise a JSONException is thrown. The result keeps the array's order.
     */
    public static ArrayList<ProductInfo> queryProductInfo(String platform, String currency, String locale) throws IOException, ServerSideException, JSONException
    {
        Log.v(tag + "Requesting product infos: " + platform + ", " + currency + ", " + locale);
        HttpHelper.Response answer = HttpHelper.sendRequestNoAuth(-1, HttpHelper.requestGet(ClientConfig.getInAppPurchasesListUrl(platform, currency, locale)));

        JSONArray array = new JSONArray(answer.Data);
        ArrayList<ProductInfo> ret = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i)
        {
            JSONObject obj = array.getJSONObject(i);

            ProductInfo pi = new ProductInfo(obj);
            // Entries without a usable SKU are dropped here so that later SKU matching never sees
            // a null or empty key.
            if (pi.getSku() == null || pi.getSku().isEmpty())
            {
                continue;
            }
            ret.add(pi);
        }
        Log.v(tag + "Got " + ret.size() + " product infos");
        return ret;
    }

    /**
     * Uses the same URL as queryProductInfo but keeps every entry unfiltered, building each
     * ProductImpl directly from its JSON.
     */
    public static ArrayList<ProductImpl> getProductsList(String platform, String currency, String locale) throws IOException, ServerSideException, JSONException
    {
        Log.v(tag + "getProductsList: " + platform + ", " + currency + ", " + locale);

        HttpHelper.Response answer = HttpHelper.sendRequestNoAuth(-1, HttpHelper.requestGet(ClientConfig.getInAppPurchasesListUrl(platform, currency, locale)));

        JSONArray array = new JSONArray(answer.Data);
        ArrayList<ProductImpl> ret = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i)
        {
            JSONObject obj = array.getJSONObject(i);
            ProductImpl pi = new ProductImpl(obj);
            ret.add(pi);
        }
        Log.v(tag + "getProductsList: " + ret.size());
        return ret;
    }

    /**
     * Lists the device's pending web orders with an authenticated GET. A null device ID is passed
     * to the URL builder as null.
     */
    public static ArrayList<WebOrder> getUnconfirmedWebOrders() throws IOException, ServerSideException, JSONException
    {
        UUID deviceId = DeviceCredentials.instance().getDeviceId();

        String url = ClientConfig.getInAppPurchasesPendingUrl(deviceId != null ? deviceId.toString() : null);
        Log.v(tag + "Requesting unconfirmed web orders: " + url);

        String resp = HttpHelper.sendRequest(HttpHelper.requestGet(url));

        JSONObject obj = new JSONObject(resp);

        // getJSONArray throws JSONException when "purchase_logs" is missing, so an empty list is
        // returned only for an empty array.
        JSONArray array = obj.getJSONArray("purchase_logs");
        ArrayList<WebOrder> ret = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i)
        {
            // Reuses obj, since the outer response object is no longer needed once its array is
            // taken.
            obj = array.getJSONObject(i);

            WebOrder order = new WebOrder();
            order.Id = obj.optString("id", null);
            order.Identifier = obj.optString("identifier", null);
            order.Provider = obj.optString("platform", null);
            order.Currency = obj.optString("product_currency", null);
            order.LocalPrice = obj.optString("product_price", null);
            order.TransactionId = obj.optString("transaction_id", null);
            // optInt yields 0 when the key is absent, so Price becomes 0.0f. 499 gives 4.99f.
            order.Price = obj.optInt("product_value") / 100.0f;

            ret.add(order);
        }
        Log.v(tag + "Got " + ret.size() + " unconfirmed web orders");
        return ret;
    }

    /**
     * Sends a PUT with an empty JSON body, signed for the main account. The response body is
     * ignored, so success means only that no exception was raised. Every exception, runtime ones
     * included, is logged and becomes false.
     */
    public static boolean confirmWebOrder(String orderId)
    {
        try
        {
            Log.v(tag + "Confirming web order: " + orderId);
            HttpHelper.sendRequestExt(-1, HttpHelper.requestPut(ClientConfig.getInAppPurchaseConfirmUrl(orderId), new JSONObject()),
                    SdkInternal.getMainAccount());
            Log.v(tag + "Web order confirm OK: " + orderId);
            return true;
        }
        catch(Exception e)
        {
            Log.w(tag + "Confirmation of web order '" + orderId + "' failed with exception: ", e);
            return false;
        }
    }

    /**
     * Returns null when the backend accepts the purchase and otherwise a readable reason string.
     * Checked exceptions other than an HTTP 406 propagate to the caller.
     */
    @SuppressWarnings("JavaDoc")
    /** Verifies purchase **/
    public static String checkPurchaseValid(RSLPurchase purchase, InAppFlowScheme flow, String provider) throws IOException, ServerSideException, JSONException
    {
        // A missing product yields a reason string without any request, so validatePurchaseList
        // files the purchase as invalid, not as an error.
        Product prod = purchase.getProduct();
        if(prod == null)
        {
            String err = "checkPurchaseValid product null";
            Log.e(tag + "Error checkPurchaseValid: product null");
            return err;
        }

        JSONObject obj = new JSONObject();

        String id = prod.getProductId();
        // getSkuDetails must return non-null here, because sd.Price is read below without a check.
        SkuDetailsData sd = prod.getSkuDetails();
        obj.put("device_id", DeviceCredentials.instance().getDeviceId());
        obj.put("identifier", id);
        obj.put("platform", provider);
        obj.put("purchase_token", purchase.getToken());
        obj.put("purchase_data", purchase.getOriginalJson());
        obj.put("data_signature", purchase.getSignature());

        obj.put("product_price", sd.Price);
        // Rounding rather than truncating guards against float error: 4.99f * 100 is about
        // 498.99997, which rounds to 499, where truncation would give 498.
        int value = Math.round(sd.ConvertedPriceValue * 100.0f);
        obj.put("product_value", value);
        obj.put("product_currency", sd.PriceCurrencyCode);

        int huawei_account = purchase.getAccountFlag();
        // A negative flag means there is none, so the key is omitted. Zero and above are sent.
        if(huawei_account >= 0)
        {
            obj.put("huawei_account_flag", huawei_account);
        }

        // Always false here; consumption is reported separately through sendPurchaseConsumed.
        obj.put("consume", false);

        Log.v(tag + "Purchase send check: " + id + ", platform: " + provider);

        try
        {
            String resp = HttpHelper.sendRequest(-1, HttpHelper.requestPost(ClientConfig.getInAppPurchaseValidateUrl(), obj),
                    SdkInternal.getMainAccount());
            JSONObject o = new JSONObject(resp);
            // optBoolean gives false when "status" is absent, so only an explicit true passes
            // validation.
            if (o.optBoolean("status") != true)
            {
                String message = o.optString("message");
                return "RSL backend: " + (message != null ? message : "unknown error");
            }
        }
        catch(ServerSideException e)
        {
            Log.w(tag + "Validation of '" + purchase.getOrderId() + "' failed with exception: ", e);
            // A 406 becomes an invalid-purchase result carrying the formatted exception message.
            // Any other status is rethrown, which validatePurchaseList files under errors.
            if(e.getStatusCode() == 406) // Not Acceptable
            {
                String message = e.getMessage();

                return message;
            }
            throw e;
        }
        Log.v(tag + "Purchase check OK");
        return null;
    }

    /**
     * Never throws. HTTP, IO and JSON failures all map to a PurchaseConsumeResponse code, and
     * orderId is used only in log lines.
     */
    @SuppressWarnings("JavaDoc")
    /** Sends "Consume" to the server **/
    public static int sendPurchaseConsumed(String id, String token, String orderId, String price, String currency, float value, String platform, boolean background)
    {
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("price", price);
            obj.put("currency", currency);
            obj.put("value", value);
            obj.put("platform", platform);
            obj.put("identifier", id);
            obj.put("purchase_token", token);
            obj.put("background", background);

            Log.v(tag + "Purchase send consume: " + id + ", background: " + background);

            HttpHelper.Response resp = HttpHelper.sendRequestExt(-1, HttpHelper.requestPut(ClientConfig.getInAppPurchaseConsumeUrl(), obj),
                    SdkInternal.getMainAccount());

            obj = new JSONObject(resp.Data);
            // The request itself succeeded, but a missing or false "status" still counts as
            // FAILED.
            if (obj.optBoolean("status") != true)
            {
                Log.w(tag + "Consumption of '" + orderId + "' rejected by server");
                return PurchaseConsumeResponse.FAILED;
            }
            Log.v(tag + "Purchase consume OK");
            return PurchaseConsumeResponse.SUCCESS;
        }
        catch(ServerSideException e)
        {
            int code = e.getStatusCode();
            Log.w(tag + "Consumption of '" + orderId + "' returned error: " + code, e);
            // For example, 400 gives CONSUMED, 404 gives NOT_FOUND, and 500 or any other code,
            // including 0 from an exception built without a code, gives FAILED.
            switch(code)
            {
                case 400: // Bad Request
                    return PurchaseConsumeResponse.CONSUMED;
                case 404: // Not Found
                    return PurchaseConsumeResponse.NOT_FOUND;
                default:
                    return PurchaseConsumeResponse.FAILED;
            }
        }
        catch(IOException e)
        {
            Log.w(tag + "Consumption of '" + orderId + "' failed with exception: ", e);
            return PurchaseConsumeResponse.FAILED;
        }
        catch(JSONException e)
        {
            Log.e(tag + "JSON exception", e);
            return PurchaseConsumeResponse.FAILED;
        }
    }

    /**
     * Pairs each product info with the SKU details found by its SKU and drops infos with no match.
     * Output order follows infos, so an empty details list gives an empty result.
     */
    public static ArrayList<ProductImpl> createProducts(ArrayList<ProductInfo> infos, ArrayList<SkuDetailsData> details)
    {
        ArrayList<ProductImpl> ret = new ArrayList<>();
        for (ProductInfo info : infos)
        {
            SkuDetailsData sd = SearchUtils.findSkuDetailsBySku(info.getSku(), details);
            if (sd == null)
            {
                continue;
            }
            ret.add(ProductImpl.create(info, sd));
        }
        return ret;
    }

    /**
     * Each purchase is appended to exactly one of valid, invalid or errors. For example, a null
     * reason goes to valid, a 406 reply goes to invalid, and a 500 reply or any thrown exception
     * goes to errors. The lists are appended to, not cleared, and all three must be non-null.
     */
    public static void validatePurchaseList(String provider, List<RSLPurchase> src, InAppFlowScheme flow, List<RSLPurchase> valid, List<RSLPurchase> invalid, List<RSLPurchase> errors)
    {
        for(RSLPurchase p : src)
        {
            try
            {
                String err = checkPurchaseValid(p, flow, provider);
                if(err != null)
                {
                    Log.i(tag + "Purchase '" + p.getOrderId() + "' (" + p.getSku() + ") IS NOT VALID: " + err);
                    invalid.add(p);
                    continue;
                }
                Log.d(tag + "Purchase '" + p.getOrderId() + "' (" + p.getSku() + ") is valid");
                valid.add(p);
            }
            catch(Exception e)
            {
                Log.e(tag + "Verification of '" + p.getOrderId() + "' (" + p.getSku() + ") failed with exception: ", e);
                errors.add(p);
            }
        }
    }

    /**
     * A prefix added to every log line from this class so its messages can be filtered together.
     */
    private static final String tag = "[RSLInapp] ";
}
