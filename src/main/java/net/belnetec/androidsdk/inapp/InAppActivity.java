/*
 * Hosts one child flow per launch, chosen by the integer code extra: a Huawei IAP purchase, a
 * Quasavia card payment, a web purchase or plain web page through WebActivity, Huawei ID sign-in,
 * or resolution of an IAP environment error. onCreate reads the extras, starts the child once (not
 * again when recreated from saved state) and sets the purchase flags. onActivityResult routes the
 * child's result by request code to the in-app or account manager and then finishes. The purchase
 * flags are saved across recreation so that onResume and onDestroy can report a cancelled or
 * unknown outcome when a started purchase ends without a result.
 */
package net.belnetec.androidsdk.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.huawei.hms.support.api.client.Status;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.SdkMain;
import net.belnetec.androidsdk.WebActivity;
import net.belnetec.androidsdk.accounts.impl.AccountManagerImpl;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.Log;

import ru.quasavia.sdk.api.models.intent.CPPaymentMethod;
import ru.quasavia.sdk.api.models.intent.CPReceipt;
import ru.quasavia.sdk.api.models.intent.CPReceiptAmounts;
import ru.quasavia.sdk.api.models.intent.CPReceiptItem;
import ru.quasavia.sdk.configuration.QuasaviaSDK;
import ru.quasavia.sdk.configuration.EmailBehavior;
import ru.quasavia.sdk.configuration.PaymentConfiguration;
import ru.quasavia.sdk.configuration.PaymentData;


public class InAppActivity extends Activity
{
    /**
     * Extra keys read in onCreate; the launching code must put its data under these names.
     */
    public static final String SKU = "sku";
    public static final String SESSION_ID = "session_id";
    public static final String EXTERNALID = "external_id";
    public static final String PRICE = "price";
    public static final String CURRENCY = "currency";
    public static final String DESCRIPTION = "description";
    public static final String PUBLIC_ID = "public_id";
    public static final String DATA = "data";
    public static final String TEST = "test";
    public static final String PROVIDER = "provider";

    /**
     * CODE selects the flow, and each ACTIVITY_CODE_* value is also used as the request code for
     * the child it starts, so the result comes back to the matching onActivityResult branch; for
     * example PURCHASE_WEB 5467 is read into mCode and StartWebActivity passes mCode as the
     * request code.
     */
    public static final String CODE = "code";
    public static final int ACTIVITY_CODE_PURCHASE = 352315;
    public static final int ACTIVITY_CODE_RESOLVE_INAPP_INIT = 71400;
    public static final int ACTIVITY_CODE_HMS_AUTH = 435;
    public static final int ACTIVITY_CODE_WEB = 741;
    public static final int ACTIVITY_CODE_PURCHASE_WEB = 5467;
    public static final int ACTIVITY_CODE_PURCHASE_CLOUD = 5455;

    private int mCode;

    private String mSku;
    private String mSessionId;
    private String _externalId;
    private float _price;
    private String _currency;
    private String _description;
    private String _publicId;
    private String _data;
    public boolean _test;
    private String _provider;

    /**
     * mPurchaseStarted is set when a purchase flow begins and mPurchaseFinished once its result or
     * a substitute outcome has been handled; onResume and onDestroy report only when started is
     * true and finished is false.
     */
    private boolean mPurchaseStarted;
    private boolean mPurchaseFinished;
    private boolean mRestored;
    /**
     * Records that a child was actually started, which decides between an unknown result and a
     * cancel in onDestroy and lets onResume treat a recreation as a lost result.
     */
    private boolean mChildLaunched;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("[RSLInapp Activity] InAppActivity.onCreate");
        super.onCreate(savedInstanceState);

        // Intent extras are read first; on recreation the saved values below override them.
        Intent intent = getIntent();
        mCode = intent.getIntExtra(CODE, 0);
        mSku = intent.getStringExtra(SKU);
        mSessionId = intent.getStringExtra(SESSION_ID);
        _externalId = intent.getStringExtra(EXTERNALID);
        _price = intent.getFloatExtra(PRICE, 0);
        _currency = intent.getStringExtra(CURRENCY);
        _description = intent.getStringExtra(DESCRIPTION);
        _publicId = intent.getStringExtra(PUBLIC_ID);
        _data = intent.getStringExtra(DATA);
        _test = intent.getBooleanExtra(TEST, false);
        _provider = intent.getStringExtra(PROVIDER);


        Log.d(tag + "Launch code: " + mCode + ", ExternalId: " + _externalId);

        // On recreation the state is restored and the method returns without starting a second
        // child; the pending result then arrives through onActivityResult, or onResume handles its
        // absence. The session id is not among the saved keys and keeps its intent value.
        if (savedInstanceState != null)
        {
            mRestored = true;
            mCode = savedInstanceState.getInt("rsl_code", mCode);
            mSku = savedInstanceState.getString("rsl_sku", mSku);
            _externalId = savedInstanceState.getString("rsl_external_id", _externalId);
            _price = savedInstanceState.getFloat("rsl_price", _price);
            _currency = savedInstanceState.getString("rsl_currency", _currency);
            _description = savedInstanceState.getString("rsl_description", _description);
            _publicId = savedInstanceState.getString("rsl_public_id", _publicId);
            _data = savedInstanceState.getString("rsl_data", _data);
            _test = savedInstanceState.getBoolean("rsl_test", _test);
            _provider = savedInstanceState.getString("rsl_provider", _provider);

            mPurchaseStarted = savedInstanceState.getBoolean("rsl_purchase_started", false);
            mPurchaseFinished = savedInstanceState.getBoolean("rsl_purchase_finished", false);

            mChildLaunched = savedInstanceState.getBoolean("rsl_child_launched", false);


            return;
        }

        // No child is started when the activity is already finishing.
        if (isFinishing())
            return;

        switch (mCode)
        {
            case ACTIVITY_CODE_PURCHASE:
            {
                launchPurchase();
                break;
            }
            case ACTIVITY_CODE_PURCHASE_CLOUD:
            {
                // Flags are set before the child starts, so a failure from here on is seen as a
                // started but unfinished purchase.
                mPurchaseStarted = true;
                mPurchaseFinished = false;

                StartCloudActivity();

                // Set only after the start call returns, so a throw inside StartCloudActivity
                // leaves it false and onDestroy reports a cancel.
                mChildLaunched = true;

                break;
            }
            case ACTIVITY_CODE_PURCHASE_WEB:
            {
                mPurchaseStarted = true;
                mPurchaseFinished = false;

                StartWebActivity(intent);

                mChildLaunched = true;

                break;
            }
            // Starts the resolution for the environment status held by the helper; purchase flags
            // stay untouched, so onDestroy reports nothing for this flow.
            case ACTIVITY_CODE_RESOLVE_INAPP_INIT:
            {
                try
                {
                    getHelper().getEnvResult().startResolutionForResult(this, ACTIVITY_CODE_RESOLVE_INAPP_INIT);
                }
                catch (IntentSender.SendIntentException e)
                {
                    Log.e(tag + "Error resolve Iap not login: " + e.getLocalizedMessage());
                }
                break;
            }
            case ACTIVITY_CODE_HMS_AUTH:
            {
                // Requests an authorization code with the default sign-in parameters;
                // mChildLaunched is set but mPurchaseStarted is not, so no purchase outcome is
                // ever reported for this flow.
                AccountAuthParams authParams = new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setAuthorizationCode().createParams();
                AccountAuthService service = AccountAuthManager.getService(this, authParams);
                safedk_InAppActivity_startActivityForResult_7cf28650de1e95253e0576c0b2c32f37(this, service.getSignInIntent(), ACTIVITY_CODE_HMS_AUTH);

                mChildLaunched = true;

                break;
            }
            case ACTIVITY_CODE_WEB:
            {
                // A plain web page, not a purchase: flags stay false, and the result goes to the
                // account manager.
                StartWebActivity(intent);

                break;
            }
            default:
            {
                // An unknown or missing code (the extra defaults to 0) closes the activity at
                // once.
                finish();
                break;
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Keys mirror those read in onCreate; a new field must be added to both places to survive
        // recreation.
        outState.putInt("rsl_code", mCode);
        outState.putString("rsl_sku", mSku);
        outState.putString("rsl_external_id", _externalId);
        outState.putFloat("rsl_price", _price);
        outState.putString("rsl_currency", _currency);
        outState.putString("rsl_description", _description);
        outState.putString("rsl_public_id", _publicId);
        outState.putString("rsl_data", _data);
        outState.putBoolean("rsl_test", _test);
        outState.putString("rsl_provider", _provider);

        outState.putBoolean("rsl_purchase_started", mPurchaseStarted);
        outState.putBoolean("rsl_purchase_finished", mPurchaseFinished);

        outState.putBoolean("rsl_child_launched", mChildLaunched);

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Android delivers onActivityResult before onResume, so if the child's result did arrive,
        // mPurchaseFinished is already true and this branch is skipped; it runs only after a
        // recreation that lost the result.
        if (mRestored && mPurchaseStarted && !mPurchaseFinished && mChildLaunched)
        {
            // Результат вызова дочерней Activity утерян (onActivityResult не был вызван после восстановления).
            Log.d(tag + "InAppActivity.onResume: restored without result, report pending and finish");
            // Set before finishing so that onDestroy, triggered by finish(), does not report the
            // purchase a second time.
            mPurchaseFinished = true;

            if (sdkAlive())
            {
                getInappManager().onWebResultUnknown(mSku, _externalId, providerForCode());
            }

            finish();
        }
    }

    /**
     * Cloud payments always report "quasavia". Every other code uses the provider extra,
     * which may be null.
     */
    private String providerForCode()
    {
        if (mCode == ACTIVITY_CODE_PURCHASE_CLOUD)
            return "quasavia";
        else
            return _provider;
    }

    private boolean sdkAlive()
    {
        // A null application context is treated as the SDK being unavailable; callers then skip
        // every manager callback.
        Context context = CurrentContextStorage.getAppContext();
        return (context != null);
    }

    public void StartCloudActivity ()
    {
        Log.v("Cloud data: " + _price + ", " + _currency);

        // One receipt line for the whole purchase: quantity 1.0 and line amount equal to the
        // price; the remaining numeric arguments are passed as they stand.
        ArrayList<CPReceiptItem> receiptItems = new ArrayList<>(Collections.singletonList(new CPReceiptItem(
                _description,
                _price,
                1.0,
                _price,
                7,
                4,
                9
        )));

        // The receipt amounts carry the price in the first slot and zero in the other three.
        CPReceiptAmounts receiptAmounts = new CPReceiptAmounts(_price, 0, 0, 0);

        CPReceipt receipt = new CPReceipt(2, "", "", false, receiptItems, receiptAmounts);

        // The amount is passed as text, so a price of 99.9f becomes "99.9"; the payer id is the
        // SDK's main account id and _data is forwarded unchanged.
        PaymentData paymentData = new PaymentData(
                Float.toString(_price),
                _currency,
                _externalId,
                _description,
                SdkInternal.getAccountManager().getMainAccountId(),
                null, null, null,
                receipt,
                _data
        );

        // Payment methods offered to the user, in this order.
        ArrayList<String> paymentMethods = new ArrayList<>(Arrays.asList(
                CPPaymentMethod.Companion.getCARD(),
                CPPaymentMethod.Companion.getSBP(),
                CPPaymentMethod.Companion.getT_PAY(),
                CPPaymentMethod.Companion.getDOLYAME()
        ));

        Log.v("Cloud configuration: " + _publicId + ", " + receipt);

        // Email entry is required, the user starts on the payment method selection screen, and
        // _test is passed as the last argument.
        PaymentConfiguration paymentConfiguration = new PaymentConfiguration(
                _publicId,
                paymentData, null,
                EmailBehavior.REQUIRED,
                false,
                paymentMethods,
                QuasaviaSDK.SDKRunMode.SelectPaymentMethod,
                false, null,
                _test
        );

        // The payment result returns to onActivityResult under ACTIVITY_CODE_PURCHASE_CLOUD.
        QuasaviaSDK.Companion.getInstance().start(paymentConfiguration, this, ACTIVITY_CODE_PURCHASE_CLOUD);

        Log.v("Cloud launched: " + _test + ", sequence: " + paymentMethods);
    }

    public void StartWebActivity(Intent source)
    {
        // With no source intent there is nothing to open, so the activity closes and onDestroy
        // decides what to report.
        if (source == null)
        {
            Log.e(tag + "Start Web Activity error: intent null");
            finish();
            return;
        }

        // Null when no application context is available.
        Intent intent = GetWebActivity(source);
        if (intent == null)
        {
            Log.e(tag + "Start Web Activity error: GetWebActivity null");
            finish();
            return;
        }

        // mCode is the request code here, so the result reaches the ACTIVITY_CODE_WEB or
        // ACTIVITY_CODE_PURCHASE_WEB branch depending on how this activity was launched.
        safedk_InAppActivity_startActivityForResult_7cf28650de1e95253e0576c0b2c32f37(this, intent, mCode);
    }


    @Override
    public void onDestroy()
    {
        Log.d(tag + "InAppActivity.onDestroy(): PurchaseStarted " + mPurchaseStarted + ", PurchaseFinished: " + mPurchaseFinished);

        // Reports only for a started, unfinished purchase when the activity is really closing (not
        // being recreated for a configuration change) and the SDK is available.
        if (mPurchaseStarted && !mPurchaseFinished && isFinishing() && !isChangingConfigurations() && sdkAlive())
        {
            if (mChildLaunched)
            {
                switch (mCode)
                {
                    // For a launched web or cloud child the outcome is left open as unknown,
                    // passing the external id and provider; a launched HMS purchase is reported as
                    // cancelled.
                    case ACTIVITY_CODE_PURCHASE_WEB:
                    case ACTIVITY_CODE_PURCHASE_CLOUD:
                    {
                        getInappManager().onWebResultUnknown(mSku, _externalId, providerForCode());
                        break;
                    }
                    default:
                    {
                        getInappManager().onPurchaseResultCancel(mSku);
                        break;
                    }
                }
            }
            // Если дочерняя Activity не вызывалась, значит что-то пошло не так. Например, в методе launchPurchase() произошел вылет.
            // Поэтому отменяем покупку.
            else
            {
                getInappManager().onPurchaseResultCancel(mSku);
            }
        }

        // Reset after any report so that no later path sees a pending purchase.
        mPurchaseStarted = false;
        mPurchaseFinished = true; // устанавливаем, что покупка завершена, чтобы если что, не пошел повторный вызов

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.v(tag + "ActivityResult: " + requestCode + ", " + resultCode);

        if (data == null)
            Log.v(tag + "ActivityResult Intent null");

        switch (requestCode)
        {
            case ACTIVITY_CODE_PURCHASE:
            {
                mPurchaseFinished = true; // все считаем, что покупка завершена у нас. Или успешно, или нет, но не нужно, чтобы что-то повторилось из onActivityResult()

                // If the SDK is unavailable the purchase result is dropped and the activity
                // closes.
                if (!sdkAlive())
                {
                    Log.e(tag + "Sdk not alive, skip HMS purchase result");
                    finish();
                    return;
                }

                // The helper reads the purchase data from the returned intent for this sku.
                getHelper().parseHmsResponse(data, mSku);

                break;
            }

            // returnCode defaults to 1 when the extra is missing, and a null intent skips the
            // helper entirely.
            case ACTIVITY_CODE_RESOLVE_INAPP_INIT:
            {
                // запуск в случае, если пользователь не авторизовался в Huawei ID

                if (data != null)
                    getHelper().processLoginResult(data.getIntExtra("returnCode", 1));

                break;
            }

            case ACTIVITY_CODE_HMS_AUTH:
            {
                // On success the authorization code goes to the account manager; on failure the
                // exception's status code is sent as text, so a status code 7 becomes "7".
                Task<AuthAccount> authAccountTask = AccountAuthManager.parseAuthResultFromIntent(data);

                if (authAccountTask.isSuccessful())
                {
                    String code = authAccountTask.getResult().getAuthorizationCode();

                    AccountManagerImpl accountManager = (AccountManagerImpl) SdkMain.getAccountManager();
                    accountManager.onHuaweiAuthCodeRecieved(code);

                }
                else
                {
                    String code = String.valueOf(((ApiException)authAccountTask.getException()).getStatusCode());
                    Log.e(tag + "Hms login error: " + code);
                    getAccountManager().onHuaweiAuthFailed(code);
                }

                break;
            }

            case ACTIVITY_CODE_WEB:
            {
                // A missing intent or "res" extra is passed as an empty string.
                getAccountManager().onWebResult(ParseRes(data));

                break;
            }

            // Results under REQUEST_CODE are ignored; the activity still finishes below.
            case REQUEST_CODE:
            {
                break;
            }

            case ACTIVITY_CODE_PURCHASE_WEB:
            {
                mPurchaseFinished = true; // все считаем, что покупка завершена у нас. Или успешно, или нет, но не нужно, чтобы что-то повторилось из onActivityResult()

                if (!sdkAlive())
                {
                    Log.e(tag + "Sdk not alive, skip web purchase result");
                    finish();
                    return;
                }

                // Only a cancel with no intent counts as a cancel; a cancel that carries data, or
                // any other result code, passes the parsed "res" (possibly "") with the external
                // id and provider.
                if ((data == null) && (resultCode == RESULT_CANCELED))
                {
                    getInappManager().onPurchaseResultCancel(mSku);
                }
                else
                {
                    String res = ParseRes(data);
                    getInappManager().onWebResult(mSku, res, _externalId, _provider);
                }

                 break;
            }

            case ACTIVITY_CODE_PURCHASE_CLOUD:
            {
                mPurchaseFinished = true;

                if (!sdkAlive())
                {
                    Log.e(tag + "Sdk not alive, skip cloud purchase result");
                    finish();
                    return;
                }

                // Without an intent a cancel is a cancel and anything else is unknown; with an
                // intent the transaction status decides success.
                boolean success = true;

                if (data == null)
                {
                    if (resultCode == RESULT_CANCELED)
                        getInappManager().onPurchaseResultCancel(mSku);
                    else
                        getInappManager().onWebResultUnknown(mSku, _externalId, "quasavia");
                }
                else
                {
                    // The status is read from the serializable extra keyed by the enum name; a
                    // missing extra gives null, which is not Succeeded and so counts as a failure.
                    QuasaviaSDK.TransactionStatus status = (QuasaviaSDK.TransactionStatus) data.getSerializableExtra(QuasaviaSDK.IntentKeys.TransactionStatus.name());

                    Log.v("Cloud transaction status: " + status);

                    if (status == QuasaviaSDK.TransactionStatus.Succeeded)
                    {
                        Log.v("Cloud purchase success");
                    }
                    else
                    {
                        success = false;
                        // The reason code defaults to 0 when absent and is only logged.
                        int reason = data.getIntExtra(QuasaviaSDK.IntentKeys.TransactionReasonCode.name(), 0);
                        Log.e("Cloud error: " + status + " (" + reason + ")");
                    }

                    // One call covers both success and failure, keyed by sku and external id.
                    getInappManager().onCloudResult(mSku, success, _externalId);
                }

                break;
            }

            default:
            {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }

        // Every branch ends here; the early returns above call finish() themselves.
        finish();
    }

    private static final String tag = "[RSLInapp Activity] ";

    /**
     * Builds the WebActivity intent from the application context, copying only "uri" and
     * "redirect"; returns null when no context is available, and the caller then closes this
     * activity.
     */
    private Intent GetWebActivity(Intent oldIntent)
    {
        Context context = CurrentContextStorage.getAppContext();
        if (context == null)
            return null;

        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("uri", oldIntent.getStringExtra("uri"));
        intent.putExtra("redirect", oldIntent.getStringExtra("redirect"));
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Never returns null: a null intent or a missing "res" extra gives "", and an extra "ok" gives
     * "ok".
     */
    private String ParseRes(Intent data)
    {
        String res = null;
        if (data != null)
            res = data.getStringExtra("res");
        if (res == null)
            res = "";
        return res;
    }


    /**
     * The cast means the in-app manager's helper must be an InAppBillingHelperHMS, otherwise a
     * ClassCastException is thrown.
     */
    private InAppBillingHelperHMS getHelper()
    {
        return (InAppBillingHelperHMS) getInappManager().getHelper();
    }

    private InAppManagerImpl getInappManager()
    {
        return (InAppManagerImpl) SdkMain.getInAppManager();
    }

    private AccountManagerImpl getAccountManager()
    {
        return (AccountManagerImpl) SdkMain.getAccountManager();
    }


    /**
     * Handled in onActivityResult by ignoring the result.
     */
    private static final int REQUEST_CODE = 1001;

    /**
     * Requests a purchase intent from the IAP client and, once it resolves, starts the purchase
     * screen; the task's listeners run later, after this method has returned.
     */
    private void launchPurchase()
    {
        Log.v("[RSLInapp Activity] Launch purchase: " + mSku);

        // Set before the asynchronous request so onDestroy treats an early close as a cancelled
        // purchase.
        mPurchaseStarted = true;
        mPurchaseFinished = false;

        // получаем текущий Activity для дальнейших вызовов
        InAppActivity activity = this;

        try
        {
            PurchaseIntentReq req = new PurchaseIntentReq();
            req.setProductId(mSku);
            req.setPriceType(0); // 0: consumable; 1: non-consumable; 2: subscription.
            // The session id is sent as developer payload only when it is non-null and non-empty.
            if (mSessionId != null && !mSessionId.isEmpty())
                req.setDeveloperPayload(mSessionId);

            // создаем IAP клиента
            IapClient client = Iap.getIapClient(this);
            // Создаем Task (задание) для получения purchase Intent (намерения покупить)
            Task<PurchaseIntentResult> task = client.createPurchaseIntent(req);

            // Для Task добавляем событие при неудаче
            task.addOnFailureListener(new OnFailureListener()
            {
                // The failure is cast to IapApiException and handed to the manager with the sku.
                public void onFailure(Exception error)
                {
                    IapApiException iape = (IapApiException) error;
                    getInappManager().handlePurchaseResult(mSku, iape);
                }
            });

            // Для Task добавляем событие при успешности запроса
            task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>()
            {
                @Override
                public void onSuccess(PurchaseIntentResult result)
                {
                    Status status = result.getStatus();
                    // The purchase screen starts only when the status carries a resolution; its
                    // result returns under ACTIVITY_CODE_PURCHASE.
                    if (status.hasResolution())
                    {
                        try
                        {
                            // запрашиваем покупку от текущего Activity
                            status.startResolutionForResult(activity, ACTIVITY_CODE_PURCHASE);

                            // Set only after the purchase screen has started, so onDestroy can
                            // tell a real purchase attempt from one that never opened.
                            mChildLaunched = true;
                        }
                        catch (IntentSender.SendIntentException exception)
                        {
                            // A failed start is reported to the manager as the purchase result.
                            getInappManager().handlePurchaseResult(mSku, exception);
                        }
                    }
                }
            });
        }
        catch (Exception e)
        {
            // A synchronous exception is reported as the purchase result and the activity closes.
            Log.e("Error purchasing item " + mSku, e);

            getInappManager().handlePurchaseResult(mSku, e);

            finish();
        }
    }
    
    /**
     * Logs the call, returns without doing anything when the intent is null, and otherwise starts
     * the child for a result with the given request code.
     */
    public static void safedk_InAppActivity_startActivityForResult_7cf28650de1e95253e0576c0b2c32f37(InAppActivity inAppActivity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lnet/belnetec/androidsdk/inapp/InAppActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        inAppActivity.startActivityForResult(intent, requestCode);
    }
}
