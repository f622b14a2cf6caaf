/*
 * Entry point for account work: synchronous lookups of stored accounts and the main account, plus
 * asynchronous refresh, metadata update, link-code and provider-linking calls that report through
 * an AsyncTaskWithResultListener. Each link method takes the target account id, provider-specific
 * credentials and a changeAccountOnConflict flag. Its LinkAccountTaskResult carries the queried
 * account and, when the same credentials belong to another account, that other account. Login
 * methods report a String result rather than an Account.
 */
package net.belnetec.androidsdk.accounts;

import java.util.UUID;

import net.belnetec.androidsdk.common.AsyncTaskWithResultListener;

public interface AccountManager {
    Account getAccount(UUID id);

    /**
     * Gets main account.
     *
     * @return Main account.
     */
    Account getMainAccount();

    /**
     * Returns the id as a String while getAccount takes a UUID, so a caller passing it on needs
     * UUID.fromString.
     */
    String getMainAccountId();

    boolean isAuthenticated();

    void refreshAccount(UUID accountId, AsyncTaskWithResultListener<Account> callback);

    void updateAccountMetadata(UUID accountId, String metadata, AsyncTaskWithResultListener<Account> callback);

    /**
     * The callback gets a GetLinkCodeTaskResult holding the code and its expiry, both as plain
     * strings.
     */
    void getAccountLinkCode(UUID accountId, AsyncTaskWithResultListener<GetLinkCodeTaskResult> callback);

    void linkAccountWithCode(UUID accountId, String linkCode, boolean changeAccountOnConflict, AsyncTaskWithResultListener<LinkAccountTaskResult> callback);

    void linkDeviceToAccount(UUID accountId, boolean changeAccountOnConflict, AsyncTaskWithResultListener<LinkAccountTaskResult> callback);

    void linkFacebookToAccount(UUID accountId, String accessToken, boolean changeAccountOnConflict, AsyncTaskWithResultListener<LinkAccountTaskResult> callback);

    void linkGoogleToAccount(UUID accountId, String accessToken, boolean changeAccountOnConflict, AsyncTaskWithResultListener<LinkAccountTaskResult> callback);

    void linkGooglePlayGamesToAccount(UUID accountId, String clientId, String approvedServerAuthCode, boolean changeAccountOnConflict, AsyncTaskWithResultListener<LinkAccountTaskResult> callback);

    void linkOauthToAccount(UUID accountId, String idToken, boolean changeAccountOnConflict, AsyncTaskWithResultListener<LinkAccountTaskResult> callback);

    void linkKongregateToAccount(UUID accountId, String userId, String gameAuth, boolean changeAccountOnConflict, AsyncTaskWithResultListener<LinkAccountTaskResult> callback);

    void linkHuaweiToAccount(UUID accountId, String code, boolean changeAccountOnConflict, AsyncTaskWithResultListener<LinkAccountTaskResult> callback);

    void loginOauth(String providerName, String idToken, AsyncTaskWithResultListener<String> callback);

    void loginHuaweiServices(AsyncTaskWithResultListener<String> callback);

    void onWebResult(String res);
}
