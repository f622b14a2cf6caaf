// Stand-in for Huawei IAP (not served here): called members only; answers unpaid.
// Return codes used by the stand-ins. The cancel value is the one InAppBillingHelperHMS
// treats as a user cancel.
package com.huawei.hms.iap.entity;

public final class OrderStatusCode {

    public static final int ORDER_STATE_SUCCESS = 0;
    public static final int ORDER_STATE_CANCEL = 60000;

    private OrderStatusCode() {
    }
}
