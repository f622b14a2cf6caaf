// Stand-in for the ru.quasavia payment SDK (not served here): called members only; answers unpaid.
package ru.quasavia.sdk.configuration;

import java.util.List;

public class PaymentConfiguration {

    private final String publicId;
    private final PaymentData paymentData;
    private final String scanner;
    private final EmailBehavior emailBehavior;
    private final boolean useDualMessagePayment;
    private final List<String> paymentMethods;
    private final QuasaviaSDK.SDKRunMode runMode;
    private final boolean showResultScreen;
    private final String successRedirectUrl;
    private final boolean testMode;

    /** The caller passes null for scanner and successRedirectUrl. */
    public PaymentConfiguration(String publicId, PaymentData paymentData, String scanner,
            EmailBehavior emailBehavior, boolean useDualMessagePayment, List<String> paymentMethods,
            QuasaviaSDK.SDKRunMode runMode, boolean showResultScreen, String successRedirectUrl,
            boolean testMode) {
        this.publicId = publicId;
        this.paymentData = paymentData;
        this.scanner = scanner;
        this.emailBehavior = emailBehavior;
        this.useDualMessagePayment = useDualMessagePayment;
        this.paymentMethods = paymentMethods;
        this.runMode = runMode;
        this.showResultScreen = showResultScreen;
        this.successRedirectUrl = successRedirectUrl;
        this.testMode = testMode;
    }
}
