// Stand-in for the ru.quasavia payment SDK (not served here): called members only; answers unpaid.
package ru.quasavia.sdk.api.models.intent;

public final class CPPaymentMethod {

    public static final Companion Companion = new Companion();

    private CPPaymentMethod() {
    }

    public static final class Companion {

        private Companion() {
        }

        public String getCARD() {
            return "card";
        }

        public String getSBP() {
            return "sbp";
        }

        public String getT_PAY() {
            return "tpay";
        }

        public String getDOLYAME() {
            return "dolyame";
        }
    }
}
