// Stand-in for Huawei IAP (not served here): called members only; answers unpaid.
package com.huawei.hms.iap;

import android.content.Context;

public final class Iap {

    private Iap() {
    }

    /** The context is not used; null is accepted. */
    public static IapClient getIapClient(Context context) {
        return new IapClient();
    }
}
