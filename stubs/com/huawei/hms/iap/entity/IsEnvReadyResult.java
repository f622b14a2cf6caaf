// Stand-in for Huawei IAP (not served here): called members only; answers unpaid.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

public class IsEnvReadyResult {

    private final int returnCode;
    private final String errMsg;
    private final String country;
    private final Status status;

    public IsEnvReadyResult(int returnCode, String errMsg, String country, Status status) {
        this.returnCode = returnCode;
        this.errMsg = errMsg;
        this.country = country;
        this.status = status;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getCountry() {
        return country;
    }

    public Status getStatus() {
        return status;
    }
}
