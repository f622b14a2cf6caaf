/*
 * Reports a consumed purchase to the backend on an AsyncTask worker thread while the caller blocks
 * for the outcome. consume starts the task and waits; afterwards getResult either returns the
 * backend's integer result or rethrows the exception the background call raised.
 */
package net.belnetec.androidsdk.inapp;

import android.os.AsyncTask;

import java.util.concurrent.TimeUnit;

import net.belnetec.androidsdk.common.Log;

public class PurchaseConsumeTask extends AsyncTask<RSLPurchase, Void, Void>
{
    private int mResult;
    private String mError;
    private Exception mException;
    private String mPlatform;
    private boolean mBackground;

    protected PurchaseConsumeTask(String platform, boolean background)
    {
        mPlatform = platform;
        mBackground = background;
    }

    @Override
    protected Void doInBackground(RSLPurchase... rslPurchases) {

        try{

            RSLPurchase purchase = rslPurchases[0];
            Product product = purchase.getProduct();
            // Only the first purchase passed to execute is used; its product's id and price data
            // go to BackendHelper with the platform and background flag given to the constructor.
            mResult = BackendHelper.sendPurchaseConsumed(product.getProductId(), purchase.getToken(), purchase.getOrderId(),
                    product.getLocalPrice(), product.getCurrency(), product.getPrice(), mPlatform, mBackground);

        } catch (Exception e) {
            mException = e;

            Log.e("Purchase Consume failed", e);

        }

        return null;
    }

    public int getResult() throws Exception {

        if (mException != null)
            throw mException;

        return mResult;
    }


    /**
     * Blocks the calling thread for up to 60 seconds; a task still running then makes
     * AsyncTask.get throw TimeoutException out of this method. Errors from the backend call are
     * not thrown here but kept for getResult.
     */
    public static PurchaseConsumeTask consume(RSLPurchase purchase, String platform, boolean background) throws Exception {
        PurchaseConsumeTask purchaseConsumeTask = new net.belnetec.androidsdk.inapp.PurchaseConsumeTask(platform, background);
        purchaseConsumeTask.execute(purchase);

        // wait for it to finish
        purchaseConsumeTask.get(60, TimeUnit.SECONDS);
        return purchaseConsumeTask;
    }

}
