// Stand-in for Google Play Billing (not served here): called members only; answers unpaid.
package com.android.billingclient.api;

import java.util.Locale;

/**
 * Details the stand-in store derives plainly from a requested product id: the description is
 * "Stand-in product " + id, and an INAPP product costs 1.00 USD (1000000 micros). Other product
 * types carry no one-time offer.
 */
public final class ProductDetails {

    static final long PRICE_AMOUNT_MICROS = 1000000L;
    static final String PRICE_CURRENCY_CODE = "USD";

    private final String productId;
    private final String productType;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
        this.description = "Stand-in product " + productId;
        this.oneTimePurchaseOfferDetails = BillingClient.ProductType.INAPP.equals(productType)
                ? new OneTimePurchaseOfferDetails(PRICE_AMOUNT_MICROS, PRICE_CURRENCY_CODE)
                : null;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Null unless the product type is INAPP.
     */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    @Override
    public String toString() {
        return "ProductDetails(" + productId + ", " + productType + ")";
    }

    public static final class OneTimePurchaseOfferDetails {

        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            // 1000000 micros in USD -> "1.00 USD"
            this.formattedPrice = String.format(Locale.US, "%d.%02d %s",
                    priceAmountMicros / 1000000L, (priceAmountMicros % 1000000L) / 10000L,
                    priceCurrencyCode);
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
