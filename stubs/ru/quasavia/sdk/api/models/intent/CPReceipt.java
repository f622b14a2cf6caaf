// Stand-in for the ru.quasavia payment SDK (not served here): called members only; answers unpaid.
package ru.quasavia.sdk.api.models.intent;

import java.util.List;

public class CPReceipt {

    private final int taxationSystem;
    private final String email;
    private final String phone;
    private final boolean isBso;
    private final List<CPReceiptItem> items;
    private final CPReceiptAmounts amounts;

    public CPReceipt(int taxationSystem, String email, String phone, boolean isBso,
            List<CPReceiptItem> items, CPReceiptAmounts amounts) {
        this.taxationSystem = taxationSystem;
        this.email = email;
        this.phone = phone;
        this.isBso = isBso;
        this.items = items;
        this.amounts = amounts;
    }

    @Override
    public String toString() {
        return "CPReceipt{taxationSystem=" + taxationSystem + ", email=" + email + ", phone=" + phone
                + ", isBso=" + isBso + ", items=" + items + ", amounts=" + amounts + "}";
    }
}
