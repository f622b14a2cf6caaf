/*
 * Base class for store-specific in-app billing. It holds the settings written by setParam, stores
 * the listener passed to init, then lets the subclass start its store API. Consuming at the store
 * and reporting to the backend run as tasks on RequestExecutor worker threads, so those steps
 * never run on the caller's thread. Pending purchases go through sendPendingConsume, which
 * validates the purchase with BackendHelper and reports its consumption before any store consume
 * may follow. getResponseDesc turns store codes, and helper codes at or below
 * IABHELPER_ERROR_BASE, into text.
 */
package net.belnetec.androidsdk.inapp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.RequestExecutor;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;

import org.json.JSONException;

public abstract class InAppBillingHelper
{
    /**
     * Resolution codes passed as the last argument of InappListener.onPurchaseResultFailed. The
     * GMS subclass picks WAIT_DELIVERY only for a null purchase list with a DEVELOPER_ERROR or
     * ERROR code.
     */
    public static final int RESOLUTION_UNKNOWN = 0;

    public static final int RESOLUTION_WAIT_DELIVERY = 1;

    protected static final String tag = "[RSLInapp Helper] ";

    /**
     * Helper error codes count down from this value: -1000 is index 0 of the helper message table
     * in getResponseDesc, -1001 is index 1, and so on.
     */
    public static final int IABHELPER_ERROR_BASE = -1000;

    /**
     * Public settings written by setParam; the GMS subclass reads SessionId when it builds
     * purchase parameters.
     */
    public String Locale;
    public String UserName;
    public String Platform;

    public boolean Test;
    public String Uri;
    public String SessionId;
    public String Currency;

    protected InappListener mListener;
    /**
     * Saved by init from its argument; the "public_key" key of setParam leaves it unchanged.
     */
    private String mPublicKey;
    private boolean mDisposed;

    /**
     * Each key maps to one public field. "test" goes through Boolean.parseBoolean, so any value
     * other than "true" (in any letter case) gives false. Unknown keys are only logged and nothing
     * is stored.
     */
    public void setParam(String name, String value)
    {
        switch (name)
        {
            case "locale":
                Locale = value;
                break;
            case "user_name":
                UserName = value;
                break;
            case "public_key":
                // не используется
                break;
            case "platform":
                Platform = value;
                break;
            case "test":
                Test = Boolean.parseBoolean(value);
                break;
            case "uri":
                Uri = value;
                break;
            case "session_id":
                SessionId = value;
                break;
            case "currency":
                Currency = value;
                break;
            default:
                Log.e(tag + "Unknown key: " + name);
                break;
        }
    }

    public abstract String getPlatform();
    public abstract String getCountry();

    /**
     * The listener is stored before initApi runs because subclasses may report onInited from their
     * setup callback. A second call replaces both values and runs initApi again.
     */
    public void init(String publicKey, InappListener inappListener)
    {
        mPublicKey = publicKey;
        mListener = inappListener;

        initApi();
    }
    protected abstract void initApi();

    protected abstract void disposeApi();
    /**
     * The flag is set only after disposeApi returns, so if disposeApi throws, isDisposed stays
     * false.
     */
    public void dispose()
    {
        disposeApi();
        mDisposed = true;
    }

    public boolean isDisposed()
    {
        return mDisposed;
    }

    public abstract boolean isConnected();

    /**
     * Turns a thrown InAppPurchaseException into a log line and false. True means only that
     * consume returned without throwing.
     */
    public boolean TryConsume(RSLPurchase purchase)
    {
        boolean result = true;
        try
        {
            consume(purchase);
        }
        catch (InAppPurchaseException ex)
        {
            Log.e(tag + "Pending purchase consume error: " + ex.getLocalizedMessage());
            result = false;
        }

        return result;
    }

    protected abstract void consume(RSLPurchase purchase) throws InAppPurchaseException;

    /**
     * Runs on a RequestExecutor thread. The store consume comes first, then, if sendConsume is
     * set, the backend report with the given background flag. A failure in either step is logged
     * and ends the task, so a failed store consume is never reported to the backend.
     */
    public void consumeAsyncInternal(final RSLPurchase purchase, final boolean sendConsume, final boolean background)
    {
        RequestExecutor.instance().execute( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    consume(purchase);
                    if (sendConsume)
                    {
                        sendConsume(purchase, background);
                    }
                }
                catch (InAppPurchaseException ex)
                {
                    Log.e(tag + "Consume failed for " + purchase.getSku(), ex);
                }
            }
        });
    }

    /**
     * Queues sendPendingConsume on RequestExecutor so its backend network calls run off the
     * caller's thread.
     */
    public void sendPendingConsumeAsync(final RSLPurchase purchase,
                                        final InAppFlowScheme flow)
    {
        RequestExecutor.instance().execute( new Runnable()
        {
            @Override
            public void run()
            {
                sendPendingConsume(purchase, flow);
            }
        });
    }

    /**
     * Checks the purchase with the backend and stops on a transport, server or JSON error, or on
     * any returned error code. It then reports the consumption for the matched product with
     * background set to true. Any early stop leaves the purchase unconsumed at the store.
     */
    private void sendPendingConsume(final RSLPurchase purchase,
                                    final InAppFlowScheme flow)
    {
        if (purchase == null)
        {
            Log.e(tag + "Pending consume null purchase");
            return;
        }

        String sku = purchase.getSku();
        Log.v(tag + "Pending consume: " + sku);

        String errorCode;
        try
        {
            errorCode = BackendHelper.checkPurchaseValid(purchase, flow, getPlatform());
        }
        catch (IOException ex)
        {
            Log.e(tag + "Pending purchase check exception: " + ex.getLocalizedMessage());
            return;
        }
        catch (ServerSideException ex)
        {
            Log.e(tag + "Pending purchase check server error: " + ex.getMessage());
            return;
        }
        catch (JSONException ex)
        {
            Log.e(tag + "Pending purchase check wrong JSON: " + ex.getMessage());
            return;
        }

        // A null result from checkPurchaseValid means the purchase passed; any string is an error
        // code, and the method stops there.
        if (errorCode != null)
        {
            Log.e(tag + "Pending validation result: " + errorCode);
            return;
        }

        // The GMS subclass fills this from a catalog lookup, so it is null when the sku is not
        // among the known products; nothing is reported in that case.
        final Product product = purchase.getProduct();
        if (product == null)
        {
            Log.e(tag + "Error pending consume with null product");
            return;
        }

        int result = BackendHelper.sendPurchaseConsumed(
                    product.getProductId(),
                    purchase.getToken(),
                    purchase.getOrderId(),
                    product.getLocalPrice(),
                    product.getCurrency(),
                    product.getPrice(),
                    getPlatform(),
                    true);

        Log.e(tag + "Pending purchase consume sent: " + sku + ", " + result);
        // The store consume runs only for results other than 0 and 3. For example, result 1 leads
        // to TryConsume, while 0 or 3 leaves the purchase unconsumed at the store and is logged.
        if (result != 0 && result != 3)
        {
            if (!TryConsume(purchase))
            {
                Log.e(tag + "Error pending store consume");
            }
        }
        else
        {
            Log.e(tag + "Error pending RSL consume: " + result);
        }
    }

    public abstract void launchPurchaseFlow(Product product);
    public abstract void querySkuDetails(List<String> idsList);
    public abstract void processPendingConsume(InAppFlowScheme flow, List<ProductImpl> products);

    /**
     * Reduces each ProductInfo to its sku, keeping order and duplicates, and hands the list to the
     * subclass query. The results arrive later through InappListener.onSkuDetails.
     */
    public void queryInappSkuDetails(List<ProductInfo> products)
    {
        querySkuDetails(createSkuList(products));
    }

    private static ArrayList<String> createSkuList(List<ProductInfo> products)
    {
        final ArrayList<String> skuList = new ArrayList<>();
        for (ProductInfo product : products)
        {
            skuList.add(product.getSku());
        }
        return skuList;
    }

    /**
     * Sends only the backend report, with no store consume, on a RequestExecutor thread with
     * background set to false. Failures are logged.
     */
    public void sendConsumeAsyncInternal(final RSLPurchase purchase)
    {
        RequestExecutor.instance().execute(
            new Runnable()
            {
                @Override
                public void run ()
                {
                    try
                    {
                        sendConsume(purchase, false);
                    }
                    catch (InAppPurchaseException ex)
                    {
                        Log.e(tag + "Send consume failed for " + purchase.getSku(), ex);
                    }
                }
            });
    }

    /**
     * Only a backend result of 1 counts as accepted. Any other value, and any exception from the
     * call (including one from a null product), leaves as InAppPurchaseException. The rejection is
     * thrown inside the try, so the catch wraps it again: callers see the outer message with the
     * rejection as its cause. The return value is true whenever nothing is thrown.
     */
    private boolean sendConsume(RSLPurchase purchase, boolean background) throws InAppPurchaseException
    {
      try
      {
          Product product = purchase.getProduct();

          int result = BackendHelper.sendPurchaseConsumed(
                          product.getProductId(),
                          purchase.getToken(),
                          purchase.getOrderId(),
                          product.getLocalPrice(),
                          product.getCurrency(),
                          product.getPrice(),
                          getPlatform(),
                          background);
          if (result != 1)
          {
              throw new InAppPurchaseException(
                  tag + "Consumption rejected by server. Purchase: " + purchase);
          }
      }
      catch (Exception ex)
      {
        throw new InAppPurchaseException(
            "Exception while consuming. Purchase: " + purchase, ex);
      }

      return true;
    }


    /**
     * Callbacks raised by the subclass; the GMS subclass posts each of these calls to the main
     * looper.
     */
    public interface InappListener
    {
        void onInited(boolean success);
        void onPurchaseResult(RSLPurchase purchase);
        void onPurchaseResultFailed(String sku, String orderID, String error, int resolution);
        void onPurchaseResultCancel(String sku);
        void onSkuDetails(List<SkuDetailsData> details);
    }

    /**
     * Both tables are rebuilt on every call by splitting on "/", so no message may itself contain
     * a slash.
     */
    public static String getResponseDesc(int code)
    {
        String[] iabhelper_msgs = ("OK/Canceled by user/Network connection is down" +
                "/Billing API version is not supported for the type requested" +
                "/Requested product is not available for purchase" +
                "/Developer error/Fatal error during the API action" +
                "/Failure to purchase since item is already owned" +
                "/Failure to consume since item is not owned").split("/");

        String[] iabhelper_ours_msgs = ("OK/Remote exception during initialization" +
                "/Bad response received/Purchase signature verification failed" +
                "/Send intent failed/User cancelled/Unknown purchase response" +
                "/Missing token/Unknown error/Subscriptions not available" +
                "/Invalid consumption attempt").split("/");

        // Codes at or below -1000 use the 11-entry helper table. For example, -1003 gives index 3,
        // "Purchase signature verification failed", and -1011 gives index 11, which is past the
        // end, so "<unknown helper error>".
        if (code <= IABHELPER_ERROR_BASE)
        {
            int index = IABHELPER_ERROR_BASE - code;
            return (index >= 0 && index < iabhelper_ours_msgs.length) ? iabhelper_ours_msgs[index] : "<unknown helper error>";
        }
        else
        {
            // All other codes index the 9-entry store table directly. For example, 1 gives
            // "Canceled by user", while -1 or 9 gives "<unknown error>".
            return (code >= 0 && code < iabhelper_msgs.length) ? iabhelper_msgs[code] : "<unknown error>";
        }

    }
}
