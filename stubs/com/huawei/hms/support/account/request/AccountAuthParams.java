// Stand-in for Huawei Account Kit (not served here): called members only; answers not signed in.
package com.huawei.hms.support.account.request;

public class AccountAuthParams {

    public static final AccountAuthParams DEFAULT_AUTH_REQUEST_PARAM = new AccountAuthParams(false);

    private final boolean authorizationCode;

    AccountAuthParams(boolean authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    boolean isAuthorizationCode() {
        return authorizationCode;
    }
}
