// Stand-in for the ru.quasavia payment SDK (not served here): called members only; answers unpaid.
package ru.quasavia.sdk.configuration;

import ru.quasavia.sdk.api.models.intent.CPReceipt;

public class PaymentData {

    private final String amount;
    private final String currency;
    private final String externalId;
    private final String description;
    private final String accountId;
    private final String payerEmail;
    private final String payerPhone;
    private final String payerName;
    private final CPReceipt receipt;
    private final String jsonData;

    /** The caller passes null for the three payer values. */
    public PaymentData(String amount, String currency, String externalId, String description,
            String accountId, String payerEmail, String payerPhone, String payerName,
            CPReceipt receipt, String jsonData) {
        this.amount = amount;
        this.currency = currency;
        this.externalId = externalId;
        this.description = description;
        this.accountId = accountId;
        this.payerEmail = payerEmail;
        this.payerPhone = payerPhone;
        this.payerName = payerName;
        this.receipt = receipt;
        this.jsonData = jsonData;
    }
}
