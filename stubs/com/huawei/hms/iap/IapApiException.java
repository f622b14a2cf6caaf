// Stand-in for Huawei IAP (not served here): called members only; answers unpaid.
package com.huawei.hms.iap;

import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.client.Status;

public class IapApiException extends ApiException {

    private static final long serialVersionUID = 1L;

    public IapApiException(Status status) {
        super(status);
    }
}
