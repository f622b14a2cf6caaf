package net.belnetec.androidsdk.accounts.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.safedk.android.utils.Logger;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.SdkInternal;
import net.belnetec.androidsdk.accounts.Account;
import net.belnetec.androidsdk.accounts.AccountManager;
import net.belnetec.androidsdk.accounts.GetLinkCodeTaskResult;
import net.belnetec.androidsdk.accounts.LinkAccountTaskResult;
import net.belnetec.androidsdk.accounts.MainAccountChangedListener;
import net.belnetec.androidsdk.common.AsyncRequest;
import net.belnetec.androidsdk.common.AsyncTaskListener;
import net.belnetec.androidsdk.common.AsyncTaskListenerProxy;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;
import net.belnetec.androidsdk.common.AsyncTaskWithResultListenerProxy;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.HttpHelper;
import net.belnetec.androidsdk.common.JsonHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.common.LogLevel;
import net.belnetec.androidsdk.common.QueryLogger;
import net.belnetec.androidsdk.common.RequestExecutor;
import net.belnetec.androidsdk.common.exceptions.ClientSideException;
import net.belnetec.androidsdk.common.exceptions.ServerSideException;
import net.belnetec.androidsdk.inapp.InAppActivity;
import net.belnetec.androidsdk.users.User;
import net.belnetec.androidsdk.users.UserImpl;
import net.belnetec.androidsdk.users.UserProvider;
import net.belnetec.androidsdk.users.UsersCache;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one main account plus an AccountStorage cache. Link and auth requests run on
 * RequestExecutor, and their results are posted back to the main looper. Results are dropped once
 * dispose() has been called.
 */
public class AccountManagerImpl implements AccountManager {

    public final static String Tag = "[AccountManager] ";

    public final static String CurrentAccountIdKey = "net.belnetec.currentaccountid";
    public final static long AuthenticateRetryDelay = 5000;

    /**
     * Read only inside callbacks posted to the main looper. Setting it stops listeners from being
     * called, but it does not stop requests already running.
     */
    boolean _disposed;
    AccountImpl  _mainAccount;
    AccountStorage _accounts;
    UserProvider  _userProvider;
    Credentials _deviceCredentials;
    /**
     * add and remove lock the list itself.
     */
    List<MainAccountChangedListener> _mainAccountChangedListeners = new ArrayList<MainAccountChangedListener>();
    Context _context;
    /**
     * Holds only the most recent caller's listener. A later call replaces it, and it is not
     * cleared after a result arrives.
     */
    private AsyncTaskWithResultListener<String> _huaweiAccountListener;
    private AsyncTaskWithResultListener<String> _webListener;


    public AccountManagerImpl(Context context, Credentials deviceCredentials, UsersCache usersCache) {
        _context = context;
        _deviceCredentials = deviceCredentials;
        _userProvider = new UserProvider() {
            @Override
            public User getUser(JSONObject jsonUser) throws JSONException {
                // A null JSON user maps to a null user. Otherwise whatever usersCache.addUser
                // returns is handed out, not the new UserImpl.
                return jsonUser != null ? usersCache.addUser(new UserImpl(jsonUser)) : null;
            }
        };
        _accounts = new AccountStorage(context, _userProvider);
        // loadMainAccountId returns null when nothing usable was saved, and AccountStorage.get
        // returns null for a null id, so both cases fall through to a fresh account.
        _mainAccount = _accounts.get(loadMainAccountId());
        if(_mainAccount == null) {
            // This fresh account is not put into _accounts here. It only reaches storage once
            // obtainAuthTokenCore succeeds for it.
            _mainAccount = new AccountImpl(UUID.randomUUID(), new UserImpl(null, null, new Date(0)));
        }
        // The main account always uses device credentials, whether it was loaded or freshly
        // created.
        _mainAccount.setCredentials(deviceCredentials);
        // The full toString is built only at verbose level. Otherwise only the id is logged.
        Log.fv("Current account: %s", Log.checkLogLevel(LogLevel.Verbose) ? _mainAccount.toString() : _mainAccount.getId());
    }

    /**
     * Checks if main account is authenticated.
     * @returns {@code true} if account manager contains auth token for main account, {@code false} otherwise 
     */
    @Override
    public boolean isAuthenticated() {
        return _mainAccount.hasToken();
    }

    /**
     * Returns main account.
     */
    @Override
    public Account getMainAccount() {
        return _mainAccount;
    }

    /**
     * Returns string representation of main account id or null.
     */    
    @Override
    public String getMainAccountId() {
        if (_mainAccount==null) return null;
        UUID accountId  = _mainAccount.getId();
        if (accountId ==null) return null;
        return accountId.toString();
    }

    /**
     * Returns account with passed id or null.
     *
     * @param id identifier of wanted account
     */
    @Override
    public Account getAccount(UUID id) {
        return getAccountInternal(id);
    }

    /**
     * Links specified account to a current device with specified account.
     *
     * @param id    identifier of an account that is going to be merged
     * @param relink flag showing that profiles that depends on specified account should be translated
     *              to specified account.
     * @param listener an asynchronous task listener
     */
    @Override
    public void linkDeviceToAccount(UUID id, final boolean relink, final AsyncTaskWithResultListener<LinkAccountTaskResult> listener) {
        linkToAccount(SdkInternal.getAccount(id), _deviceCredentials, "device",  relink, new AsyncTaskWithResultListener<LinkAccountTaskResult>() {
            @Override
            public void onTaskSucceeded(LinkAccountTaskResult result) {
                if(relink || !result.hasOtherAccount()) {
                    // _accounts.get returns the stored instance that linkToAccountSync just
                    // updated, so the main account becomes the storage-owned object.
                    AccountManagerImpl.this._mainAccount = _accounts.get(result.getAccount().getId()
                    );
                    // Credentials are set before onMainAccountChanged, so listeners receive an
                    // account that can authenticate with the device credentials.
                    AccountManagerImpl.this._mainAccount.setCredentials(_deviceCredentials);
                    onMainAccountChanged(AccountManagerImpl.this._mainAccount);
                }
                listener.onTaskSucceeded(result);
            }

            @Override
            public void onTaskFailed(String errorMessage) {
                listener.onTaskFailed(errorMessage);
            }
        });
    }

    /**
     * Links facebook profile to a current device with profile with specified id.
     *
     * @param id identifier of an account that is going to be merged
     * @param facebookToken token for the facebook account
     * @param relink flag showing that profiles that depends on specified account should be translated
     *               to specified account.
     * @param listener an asynchronous task listener
     */
    @Override
    public void linkFacebookToAccount(UUID id, String facebookToken, boolean relink, AsyncTaskWithResultListener<LinkAccountTaskResult> listener) {
        linkToAccount(SdkInternal.getAccount(id), new FacebookCredentials(facebookToken), "facebook",  relink, listener);
    }

    /**
     * Links google profile to a current device with profile with specified id.
     *
     * @param id identifier of an account that is going to be merged
     * @param googleToken token for the google account
     * @param relink flag showing that profiles that depends on specified account should be translated
     *               to specified account.
     * @param listener an asynchronous task listener
     */
    @Override
    public void linkGoogleToAccount(UUID id, String googleToken, boolean relink, final AsyncTaskWithResultListener<LinkAccountTaskResult> listener) {
        linkToAccount(SdkInternal.getAccount(id), new GoogleCredentials(googleToken), "google",  relink, new AsyncTaskWithResultListener<LinkAccountTaskResult>() {
            @Override
            public void onTaskSucceeded(LinkAccountTaskResult result) {
                listener.onTaskSucceeded(result);
            }

            @Override
            public void onTaskFailed(String errorMessage) {
                listener.onTaskFailed(errorMessage);
            }
        });    }

    /**
     * Links Google Play Games profile to a current device with profile with specified id.
     *
     * @param id identifier of an account that is going to be merged
     * @param googlePlayGamesId id for the Google Play Games account
     * @param googlePlayGamesToken token for the Google Play Games account
     * @param relink flag showing that profiles that depends on specified account should be translated
     *               to specified account.
     * @param listener an asynchronous task listener
     */
    @Override
    public void linkGooglePlayGamesToAccount(UUID id, String googlePlayGamesId, String googlePlayGamesToken, boolean relink, final AsyncTaskWithResultListener<LinkAccountTaskResult> listener) {
        linkToAccount(SdkInternal.getAccount(id), new GooglePlayGamesCredentials(googlePlayGamesToken), "google play games",  relink, new AsyncTaskWithResultListener<LinkAccountTaskResult>() {
            @Override
            public void onTaskSucceeded(LinkAccountTaskResult result) {
                listener.onTaskSucceeded(result);
            }

            @Override
            public void onTaskFailed(String errorMessage) {
                listener.onTaskFailed(errorMessage);
            }
        });    }

    /**
     * Links kongregate profile to a current device with profile with specified id.
     *
     * @param id identifier of an account that is going to be merged with.
     * @param kongregateUserId user id for the kongregate account
     * @param login login for the kongregate account
     * @param relink flag showing that profiles that depends on specified account should be translated
     *               to specified account.
     * @param listener an asynchronous task listener
     */
    @Override
    public void linkKongregateToAccount(UUID id, String kongregateUserId, String login, boolean relink, AsyncTaskWithResultListener<LinkAccountTaskResult> listener) {
        linkToAccount(SdkInternal.getAccount(id), new KongregateCredentials(kongregateUserId, login), "kongregate",  relink, listener);
    }

    /**
     * Links account with code to else one
     *
     * @param id identifier of an account that is going to be linked with specified code.
     * @param code uses code to link
     * @param relink flag showing that profiles that depends on specified account should be translated
     *               to specified account.
     * @param listener an asynchronous task listener
     */
    @Override
    public void linkAccountWithCode(UUID id, String code, boolean relink, AsyncTaskWithResultListener<LinkAccountTaskResult> listener) {
        linkToAccount(SdkInternal.getAccount(id), new LinkCodeCredentials(code), "link code", relink, listener);
    }

    @Override
    public void linkHuaweiToAccount(UUID id, String code, boolean relink, AsyncTaskWithResultListener<LinkAccountTaskResult> listener) {
        linkToAccount(SdkInternal.getAccount(id), new HuaweiCredentials(code), "huawei", relink, listener);
    }

    @Override
    public void loginHuaweiServices(AsyncTaskWithResultListener<String> listener) {
        Log.v("Huawei login");
        Intent huaweiIntent = new Intent(CurrentContextStorage.getActivity(), InAppActivity.class);
        // InAppActivity reads the "code" extra. The result reaches the stored listener only
        // through onHuaweiAuthCodeRecieved or onHuaweiAuthFailed.
        huaweiIntent.putExtra("code", InAppActivity.ACTIVITY_CODE_HMS_AUTH);
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(CurrentContextStorage.getActivity(), huaweiIntent);

        _huaweiAccountListener = listener;
    }

    @Override
    public void linkOauthToAccount(UUID id, String token, boolean relink, AsyncTaskWithResultListener<LinkAccountTaskResult> listener) {
        linkToAccount(SdkInternal.getAccount(id), new OauthCredentials(token), "oauth", relink, listener);
    }

    @Override
    public void loginOauth(String uri, String redirectUri, AsyncTaskWithResultListener<String> listener) {
        Log.v(Tag + "loginOauth: " + uri);

        Activity current = CurrentContextStorage.getActivity();
        // With no current activity the call returns without storing the listener, so that listener
        // is never called.
        if(current == null) {
            return;
        }
        // Stored before the activity starts, so onWebResult can find it.
        _webListener = listener;

        Intent webIntent = new Intent(current, InAppActivity.class);
        webIntent.putExtra("uri", uri);
        webIntent.putExtra("redirect", redirectUri);
        webIntent.putExtra("code", InAppActivity.ACTIVITY_CODE_WEB);
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(current, webIntent);
    }

    @Override
    public void onWebResult(String  url) {
        Log.v(Tag + "onWebResult: " + url);

        // Every URL is reported as success. Without a prior loginOauth call the result is ignored.
        if(_webListener != null)
            _webListener.onTaskSucceeded(url);
    }

    /**
     * Updates metadata key for an account.
     * This key can be used for storing any data for account side.
     * note: Don't use this method for storing security credentials on the server side.
     *
     * @param id identifier of an account, for that metadata should be updated
     * @param metadata data, that should be stored on server side.
     * @param resultListener called when method finished the request for account.
     */
    @Override
    public void updateAccountMetadata(UUID id, String metadata, final AsyncTaskWithResultListener<Account> resultListener) {
        final QueryLogger logger = new QueryLogger("Update metadata for account " + id);
        final AsyncTaskWithResultListenerProxy<Account> listener = new AsyncTaskWithResultListenerProxy<Account>(resultListener, logger);

        final AccountImpl account = SdkInternal.getAccount(id);
        JSONObject requestParams = new JSONObject();
        try {
            // The key is a non-null constant, so put cannot throw here.
            requestParams.put("metadata", metadata);
        } catch(JSONException exc) {
            // should not be
            throw new AssertionError(exc);
        }
        new AsyncRequest<Account>(account, logger.getId()) {
            @Override
            protected Account parseJson(JSONObject jsonResponse) throws JSONException, ParseException, ClientSideException {
                // The account is locked while its fields change, as getMainAccountInternal
                // requires. The storage update below runs outside this lock because
                // AccountStorage.update locks the stored instance itself.
                synchronized(account) {
                    account.update(jsonResponse, _userProvider.getUser(jsonResponse), false);
                }
                // If another instance with this id is already stored, that instance absorbs the
                // data and is saved and returned in place of account.
                AccountImpl updatedAccount = AccountManagerImpl.this._accounts.update(account);
                updatedAccount.save();
                return updatedAccount;
            }

            @Override
            protected void onSuccess(Account result) {
                listener.onTaskSucceeded(result);
            }

            @Override
            protected void onFailure(Exception exc) {
                listener.onTaskFailed(exc);
            }
        }.startPath(ClientConfig.getAccountUrl(), requestParams);
    }

    /**
     * Refresh account. Getting current account from cloud
     *
     * @param id identifier of an account
     * @param resultListener called when method finished the refresh for account.
     */
    @Override
    public void refreshAccount(UUID id, final AsyncTaskWithResultListener<Account> resultListener) {
        final QueryLogger logger = new QueryLogger("Update account " + id);
        final AsyncTaskWithResultListenerProxy<Account> listener = new AsyncTaskWithResultListenerProxy<Account>(resultListener, logger);

        final AccountImpl account = SdkInternal.getAccount(id);
        new AsyncRequest<Account>(account, logger.getId()) {
            @Override
            protected Account parseJson(JSONObject jsonResponse) throws JSONException, ParseException, ClientSideException {
                synchronized(account) {
                    account.update(jsonResponse, _userProvider.getUser(jsonResponse), false);
                }
                AccountImpl updatedAccount = AccountManagerImpl.this._accounts.update(account);
                updatedAccount.save();
                return updatedAccount;
            }

            @Override
            protected void onSuccess(Account result) {
                listener.onTaskSucceeded(result);
            }

            @Override
            protected void onFailure(Exception exc) {
                listener.onTaskFailed(exc);
            }
        }.startGet(ClientConfig.getAccountUrl());
    }

    /**
     * Gets link code for account.
     *
     * @param id identifier of an account
     * @param resultListener called when method finished the request for account link code.
     */
    @Override
    public void getAccountLinkCode(UUID id, final AsyncTaskWithResultListener<GetLinkCodeTaskResult> resultListener) {
        final QueryLogger logger = new QueryLogger("Get link code for account " + id);
        final AsyncTaskWithResultListenerProxy<GetLinkCodeTaskResult> listener = new AsyncTaskWithResultListenerProxy<GetLinkCodeTaskResult>(resultListener, logger);

        final AccountImpl account = SdkInternal.getAccount(id);
        new AsyncRequest<GetLinkCodeTaskResult>(account, logger.getId()) {
            @Override
            protected GetLinkCodeTaskResult parseJson(JSONObject jsonResponse) throws JSONException, ParseException, ClientSideException {
                // getString throws JSONException when either key is missing. expiring_at is passed
                // on as a raw string.
                String code = jsonResponse.getString("code");
                String expiringAt = jsonResponse.getString("expiring_at");
                return new GetLinkCodeTaskResult(code, expiringAt);
            }

            @Override
            protected void onSuccess(GetLinkCodeTaskResult result) {
                listener.onTaskSucceeded(result);
            }

            @Override
            protected void onFailure(Exception exc) {
                listener.onTaskFailed(exc);
            }
        }.startGet(ClientConfig.getAccountLinkCodeUrl());
    }

    /**
     * Adds listener that will be notified when current main account changes
     *
     * @param listener listener that will be notified
     */
    public void addMainAccountChangedListener(MainAccountChangedListener listener) {
        // Null listeners are ignored.
        if(listener != null) {
            synchronized (_mainAccountChangedListeners) {
                _mainAccountChangedListeners.add(listener);
            }
        }
    }

    /**
     * Removes listener from listeners of main account changes.
     *
     * @param listener listener that will be removed
     */
    public void removeMainAccountChangedListener(MainAccountChangedListener listener) {
        if(listener != null) {
            synchronized (_mainAccountChangedListeners) {
                _mainAccountChangedListeners.remove(listener);
            }
        }
    }

    /**
     * Authenticates current user session, obtains auth token from server and saves it for other requests.
     *
     * @param resultListener when operation is finished it called listener.onTaskSucceeded or listener.onTaskFailed
     */
    public void authenticate(final AsyncTaskListener resultListener) {
        final QueryLogger logger = new QueryLogger("Authentication");
        final AsyncTaskListenerProxy listener = new AsyncTaskListenerProxy(resultListener, logger);
        final Handler handler = new Handler(_context.getMainLooper());

        // The token request runs on the executor thread. Both outcomes are posted to the main
        // looper through handler.
        RequestExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reuses a stored token when present, so a server round trip only happens when
                    // the account has none.
                    obtainAuthToken(_mainAccount);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked at delivery time on the main thread, so a dispose() between
                            // request and delivery drops the result.
                            if(!_disposed) {
                                listener.onTaskSucceeded();
                            }
                        }
                    });
                } catch(final Exception exc) {
                    // The failure is logged on the worker thread before the post.
                    logger.failure(exc);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(!_disposed) {
                                listener.onTaskFailed(exc);
                            }
                        }
                    });
                }
            }
        });
    }

    public void onHuaweiAuthCodeRecieved(String authCode) {
        // Does nothing unless loginHuaweiServices stored a listener.
        if(_huaweiAccountListener != null) {
            _huaweiAccountListener.onTaskSucceeded(authCode);
        }
    }

    public void onHuaweiAuthFailed(String error) {
        if(_huaweiAccountListener != null) {
            _huaweiAccountListener.onTaskFailed(error);
        }
    }

    /**
     * account is null when SdkInternal.getAccount knows no such id. linkToAccountSync then reports
     * an "Unknown account" failure instead of throwing.
     */
    private void linkToAccount(final AccountImpl account, final Credentials credentials, String network, boolean relink, final AsyncTaskWithResultListener<LinkAccountTaskResult> resultListener) {
        final QueryLogger logger = new QueryLogger("Link " + network + " to account %s", account != null ? account.getId() : null);
        final AsyncTaskWithResultListenerProxy<LinkAccountTaskResult> listener = new AsyncTaskWithResultListenerProxy<LinkAccountTaskResult>(resultListener, logger);

        final Looper mainLooper = _context.getMainLooper();
        final Handler handler = new Handler(mainLooper);

        RequestExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                // linkToAccountSync calls its listener on the executor thread. Each outcome is
                // re-posted to the main looper here.
                AccountManagerImpl.this.linkToAccountSync(logger.getId(), account, credentials, relink, new AsyncTaskWithResultListener<LinkAccountTaskResult>() {
                    @Override
                    public void onTaskSucceeded(final LinkAccountTaskResult result) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(!_disposed) {
                                    listener.onTaskSucceeded(result);
                                }
                            }
                        });
                    }

                    @Override
                    public void onTaskFailed(final String errorMessage) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(!_disposed) {
                                    listener.onTaskFailed(errorMessage);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Links specified credentials to an account,
     * updates the account in storage and stores the linked account, if any.
     *
     * @param logId logging short request id;
     * @param account specifies account which you want to link current account to
     * @param credentials credentials that are linked to the account
     * @param relink specifies whether two accounts should be merged or relinked
     * @param listener receives result of this operation.
     */
    private void linkToAccountSync(int logId, final AccountImpl account, final Credentials credentials, boolean relink, final AsyncTaskWithResultListener<LinkAccountTaskResult> listener) {
        // This check sits outside the try, so a null credentials object throws on the executor
        // thread and never reaches the listener.
        if(credentials == null) throw new AssertionError("credentials is null");

        try {
            if(account != null) {
                // Credentials are prepared for this account id before their fields are written
                // into the request.
                credentials.obtainCredentials(account.getId());
                JSONObject requestData = new JSONObject();
                credentials.setupCredentialsInRequestParams(requestData);
                // Without relink, no "strategy" key is sent at all.
                if(relink) {
                    requestData.put("strategy", "relink");
                }
                // request authorize
                HttpHelper.Response httpResponse = HttpHelper.sendRequestExt(logId,  HttpHelper.requestPost(ClientConfig.getAccountLinkUrl(), requestData), account);
                JSONObject jsonResponse = new JSONObject(httpResponse.Data);
                // getJSONObject throws when "current_profile" is absent, which ends in
                // onTaskFailed.
                JSONObject jsonCurrentProfile = jsonResponse.getJSONObject("current_profile");
                synchronized (account) {
                    account.update(jsonCurrentProfile, _userProvider.getUser(jsonCurrentProfile), false);
                }
                AccountImpl currentAccount = _accounts.update(account);
                currentAccount.save();

                AccountImpl secondaryAccount = null;
                // "linked_profile" is optional. When it is absent the result carries a null
                // secondary account.
                JSONObject jsonLinkedProfile = JsonHelper.optJsonObject(jsonResponse, "linked_profile", null);
                if(jsonLinkedProfile != null) {
                    secondaryAccount = new AccountImpl(jsonLinkedProfile, _userProvider.getUser(jsonLinkedProfile));
                    secondaryAccount = _accounts.update(secondaryAccount);
                    // The linked account gets the credentials that were just linked, not the
                    // current account's.
                    secondaryAccount.setCredentials(credentials);
                    secondaryAccount.save();
                }

                listener.onTaskSucceeded(new LinkAccountTaskResult(currentAccount, secondaryAccount));
            } else {
                throw new IllegalArgumentException("Unknown account");
            }
        } catch (Exception exc) {
            Log.fe("Link to account failed: %s", exc.getLocalizedMessage());
            listener.onTaskFailed(exc.getLocalizedMessage());
        }
    }

    // ***** internals *****

    /**
     * For internal use only.
     * Returned object is not thread-safe so you should use synchronized blocks. <br/>
     * 
     * <pre>{@code
     * synchronized(account) {
     *     ... your code here
     *     ...
     *     ... including HTTP requestPost
     * } }
     * </pre>
     *
     * @return current main account
     */
    public AccountImpl getMainAccountInternal() {
        return _mainAccount;
    }

    public AccountImpl getAccountInternal(UUID id) {
        // The main account is matched first because a freshly created main account is not in
        // _accounts until it obtains a token.
        if(EqualsHelper.equals(id, _mainAccount.getId()))
            return _mainAccount;

        AccountImpl account = _accounts.get(id);
        if(account == null) {
            Log.fe("Account %s not found", id);
            return null;
        }
        return account;
    }

    /**
     * Returns account`s auth token. <br/>
     * Attempts to request and store new auth token if this cannot get auth token for this account.
     *
     * @param account account instance that is for internal usage only
     * @return user auth token string
     * @throws ServerSideException
     * @throws IOException
     */
    public String obtainAuthToken(AccountImpl account) throws ServerSideException, IOException {
        if(account == null) throw new AssertionError("account is null");
        try {
            // Locking the account makes concurrent callers wait. The second caller then finds the
            // token set by the first and skips the request.
            synchronized (account) {
                // no auth token on client, so we request it from server
                if(account.getAuthToken() == null && !obtainAuthTokenCore(account, true)) {
                    // credentials were rejected, so invalidate them and try once more
                    Log.d("Credentials is corrupt");
                    account.credentials().invalidate();

                    // With firstAttempt false a 400 throws instead of returning false. This call
                    // therefore either succeeds or throws, and its result needs no check.
                    obtainAuthTokenCore(account, false);
                }
                return account.getAuthToken();
            }
        } catch(IOException exc) {
            Log.e("Error while obtaining auth token: ", exc);
            throw exc;
        } catch(ServerSideException exc) {
            Log.e("Error while obtaining auth token: ", exc);
            throw exc;
        }
    }

    /**
     * Obtains auth token from server, adds or updates account to storage,
     * firstAttempt specifies if this is first attempt of obtaining auth token.
     * On the first attempt a 400 response returns false instead of throwing.
     *
     * @param account account instance that is for internal usage only
     * @return true if auth token was obtained
     * @throws ServerSideException
     * @throws IOException
     */
    private boolean obtainAuthTokenCore(final AccountImpl account, boolean firstAttempt) throws ServerSideException, IOException {
        // Runs on every attempt, so credentials invalidated after a rejected first attempt are
        // regenerated before the retry.
        account.credentials().obtainCredentials(account.getId());

        Log.fd("Request auth token");

        JSONObject requestData = new JSONObject();
        account.credentials().setupCredentialsInRequestParams(requestData);
        JSONObject responseJson = null;
        try {
            // Sent without auth, since this request is the one that obtains the token.
            String responseString = HttpHelper.sendRequestNoAuth(-1,  HttpHelper.requestPost(ClientConfig.getAuthTokenUrl(), requestData)).Data;
            responseJson = new JSONObject(responseString);

            // the account id may change, so the account is removed from storage before updating
            _accounts.remove(account); // remove account if it is in storage
            account.updateId(responseJson);
            account.update(responseJson, _userProvider.getUser(responseJson), true);
            // Checked before _accounts.update, which would otherwise fail with a less specific
            // assertion.
            if(account.getId() == null) throw new AssertionError("received account.id is null");
            // If the new id was already stored, the stored instance absorbs this data and is the
            // one saved.
            AccountImpl storedAccount = _accounts.update(account);
            storedAccount.save();

            // notify listeners on the main thread if this is the main account
            if(account == _mainAccount) {
                Handler handler = new Handler(_context.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main looper, where listeners are notified.
                        // onMainAccountChanged also persists the id that updateId may have
                        // changed.
                        AccountManagerImpl.this._mainAccount = account;
                        onMainAccountChanged(_mainAccount);
                    }
                });
            }

            return true;
        } catch(ServerSideException exc) {
            // Only a 400 on the first attempt counts as rejected credentials and triggers the
            // retry. Any other status, or a 400 on the second attempt, propagates.
            if(exc.getStatusCode() == HttpStatus.SC_BAD_REQUEST && firstAttempt) {
                return false;
            }
            throw exc;
        } catch (JSONException e) {
            // Malformed JSON is reported as a server-side error, so callers deal only with
            // IOException and ServerSideException.
            throw new ServerSideException("Bad json received from server", e);
        }

    }

    /**
     * Disposes instance. it should be called when pointer to this instance is lost
     */
    public void dispose() {
        // Only raises the flag that posted callbacks check. Nothing here cancels running requests.
        _disposed = true;
    }

    private void onMainAccountChanged(AccountImpl newAccount) {
        // The id is saved before listeners run, so a listener reading the saved id sees the new
        // one. All shown callers reach this on the main looper.
        saveMainAccountId(newAccount.getId());
        synchronized (_mainAccountChangedListeners) {
            for(MainAccountChangedListener listener : _mainAccountChangedListeners) {
                listener.onMainAccountChanged(newAccount);
            }
        }
    }

    private static void saveMainAccountId(UUID id) {
        // apply() writes in the background. id must be non-null here because toString is called on
        // it.
        ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext()).
                edit().putString(CurrentAccountIdKey, id.toString()).apply();
    }

    /**
     * Loads main account id.
     * returns loaded account id or null if current account id was not saved
     */
    private static  UUID loadMainAccountId() {
        String uuidString = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext()).getString(CurrentAccountIdKey, null);
        if (uuidString != null) {
            UUID uuid = null;
            try {
                uuid = UUID.fromString(uuidString);
                // A nil UUID is treated the same as no saved id.
                if(uuid.equals(new UUID(0, 0))){
                    return null;
                }
            } catch(Exception exc) {
                Log.fe("Error while parsing current account id '%s': %s", uuidString, exc.getMessage());
                return null;
            }
            return uuid;

        } else {
            Log.d("No current account");
            return null;
        }


    }

    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored after the call has been logged.
        if(intent == null)
            return;
        activity.startActivity(intent);
    }
}
