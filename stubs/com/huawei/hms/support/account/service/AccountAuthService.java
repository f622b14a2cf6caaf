// Stand-in for Huawei Account Kit (not served here): called members only; answers not signed in.
package com.huawei.hms.support.account.service;

import android.content.Intent;

public interface AccountAuthService {

    Intent getSignInIntent();
}
