// Stand-in for the ru.quasavia payment SDK (not served here): called members only; answers unpaid.
package ru.quasavia.sdk.api.models.intent;

public class CPReceiptItem {

    private final String label;
    private final double price;
    private final double quantity;
    private final double amount;
    private final int vat;
    private final int method;
    private final int object;

    public CPReceiptItem(String label, double price, double quantity, double amount,
            int vat, int method, int object) {
        this.label = label;
        this.price = price;
        this.quantity = quantity;
        this.amount = amount;
        this.vat = vat;
        this.method = method;
        this.object = object;
    }

    @Override
    public String toString() {
        return "CPReceiptItem{label=" + label + ", price=" + price + ", quantity=" + quantity
                + ", amount=" + amount + ", vat=" + vat + ", method=" + method + ", object=" + object + "}";
    }
}
