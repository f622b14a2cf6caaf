// Stand-in for the ru.quasavia payment SDK (not served here): called members only; answers unpaid.
package ru.quasavia.sdk.api.models.intent;

public class CPReceiptAmounts {

    private final double electronic;
    private final double advancePayment;
    private final double credit;
    private final double provision;

    public CPReceiptAmounts(double electronic, double advancePayment, double credit, double provision) {
        this.electronic = electronic;
        this.advancePayment = advancePayment;
        this.credit = credit;
        this.provision = provision;
    }

    @Override
    public String toString() {
        return "CPReceiptAmounts{electronic=" + electronic + ", advancePayment=" + advancePayment
                + ", credit=" + credit + ", provision=" + provision + "}";
    }
}
