// Stand-in for Huawei IAP (not served here): called members only; answers unpaid.
// Built from a requested product id alone: no price, currency or description is known.
package com.huawei.hms.iap.entity;

public class ProductInfo {

    private final String productId;

    public ProductInfo(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return "";
    }

    public long getMicrosPrice() {
        return 0L;
    }

    public String getProductDesc() {
        return "";
    }

    public String getCurrency() {
        return "";
    }
}
