/*
 * Asks the backend whether a purchase is valid on an AsyncTask worker thread, with validate
 * blocking until it ends. A null error string from BackendHelper means valid; any other string is
 * kept for getError and leaves getResult false.
 */
package net.belnetec.androidsdk.inapp;

import android.os.AsyncTask;

import java.util.concurrent.TimeUnit;

import net.belnetec.androidsdk.common.Log;

public class PurchaseValidationTask extends AsyncTask<RSLPurchase, Void, Void> {

    private InAppFlowScheme mFlowScheme;
    private boolean mResult;
    private String mError;
    private Exception mException;
    private String mPlatform;

    protected PurchaseValidationTask(InAppFlowScheme flowScheme, String platform)
    {
        mFlowScheme = flowScheme;
        mPlatform = platform;
    }

    @Override
    protected Void doInBackground(RSLPurchase... params) {

        try {

            mError = BackendHelper.checkPurchaseValid(params[0], mFlowScheme, mPlatform);
            mResult = mError == null;

        } catch (Exception e) {

            Log.e("Purchase validation failed", e);
            mException = e;
        }

        return null;
    }

    /**
     * Rethrows an exception caught in the background first; otherwise false covers both a rejected
     * purchase and a check that never set a result.
     */
    public boolean getResult() throws Exception {

        if (mException != null)
            throw mException;

        return mResult;
    }

    public String getError()
    {
        return mError;
    }

    /**
     * Waits up to 60 seconds; a timeout surfaces as TimeoutException from AsyncTask.get.
     */
    public static PurchaseValidationTask validate(RSLPurchase purchase, InAppFlowScheme scheme, String platform) throws Exception {
        net.belnetec.androidsdk.inapp.PurchaseValidationTask validationTask = new net.belnetec.androidsdk.inapp.PurchaseValidationTask(scheme, platform);
        validationTask.execute(purchase);

        // wait for it to finish
        validationTask.get(60, TimeUnit.SECONDS);
        return validationTask;
    }

}
