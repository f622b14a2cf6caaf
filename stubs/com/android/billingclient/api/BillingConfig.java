// Stand-in for Google Play Billing (not served here): called members only; answers unpaid.
package com.android.billingclient.api;

public final class BillingConfig {

    private final String countryCode;

    BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * ISO 3166-1 alpha-2 code; the stand-in takes it from the device Locale.
     */
    public String getCountryCode() {
        return countryCode;
    }
}
