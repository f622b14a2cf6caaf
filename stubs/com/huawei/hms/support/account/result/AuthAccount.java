// Stand-in for Huawei Account Kit (not served here): called members only; answers not signed in.
// Never handed out as a result: sign-in always fails here.
package com.huawei.hms.support.account.result;

public class AuthAccount {

    private String authorizationCode;

    public String getAuthorizationCode() {
        return authorizationCode;
    }
}
