// Stand-in for Google Play Billing (not served here): called members only; answers unpaid.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class QueryProductDetailsResult {

    private final List<ProductDetails> productDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        this.productDetailsList = productDetailsList == null
                ? Collections.<ProductDetails>emptyList()
                : Collections.unmodifiableList(productDetailsList);
    }

    /**
     * Never null; one entry per product found, in request order.
     */
    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }
}
