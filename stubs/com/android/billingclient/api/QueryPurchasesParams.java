// Stand-in for Google Play Billing (not served here): called members only; answers unpaid.
package com.android.billingclient.api;

/**
 * The stand-in store holds one-time purchases only, so the product type is not read.
 */
public final class QueryPurchasesParams {

    private QueryPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
