// Stand-in for Huawei Account Kit (not served here): called members only; answers not signed in.
// The sign-in intent names no real screen; any result parses as a failed task (not signed in).
package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.huawei.hms.support.api.client.Status;

public final class AccountAuthManager {

    /** Status code of the failed sign-in (value chosen for the stand-in). */
    private static final int STATUS_NOT_SIGNED_IN = 2001;

    private static final String ACTION_SIGN_IN = "com.huawei.hms.support.account.STAND_IN_SIGN_IN";

    private AccountAuthManager() {
    }

    public static AccountAuthService getService(Activity activity, AccountAuthParams params) {
        return new AccountAuthService() {
            @Override
            public Intent getSignInIntent() {
                return new Intent(ACTION_SIGN_IN);
            }
        };
    }

    /** Whatever the data (null included), the sign-in failed: not signed in. */
    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        return Task.forException(new ApiException(new Status(STATUS_NOT_SIGNED_IN, "not signed in")));
    }
}
