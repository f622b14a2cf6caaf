// Stand-in for Huawei IAP (not served here): called members only; answers unpaid.
package com.huawei.hms.iap.entity;

import java.util.List;

public class ProductInfoReq {

    private int priceType;
    private List<String> productIds;

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public void setProductIds(List<String> productIds) {
        this.productIds = productIds;
    }

    public List<String> getProductIds() {
        return productIds;
    }
}
