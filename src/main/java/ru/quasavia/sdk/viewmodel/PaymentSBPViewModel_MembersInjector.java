/*
 * Sets the intentApi field of a PaymentSBPViewModel from a Dagger provider. create builds the
 * injector around the provider; each injectMembers call takes a fresh get result and writes it
 * through the static injectIntentApi.
 */
package ru.quasavia.sdk.viewmodel;

import dagger.MembersInjector;
import dagger.internal.Provider;

import ru.quasavia.sdk.api.QuasaViaIntentApi;

public final class PaymentSBPViewModel_MembersInjector implements MembersInjector<PaymentSBPViewModel> {

    private final Provider<QuasaViaIntentApi> intentApiProvider;

    private PaymentSBPViewModel_MembersInjector(
            final Provider<QuasaViaIntentApi> intentApiProvider
    ) {
        this.intentApiProvider = intentApiProvider;
    }

    /**
     * Calling this twice on the same view model asks the provider twice and keeps only the second
     * value.
     */
    @Override
    public void injectMembers(final PaymentSBPViewModel instance) {
        injectIntentApi(instance, intentApiProvider.get());
    }

    public static MembersInjector<PaymentSBPViewModel> create(
            final Provider<QuasaViaIntentApi> intentApiProvider
    ) {
        return new PaymentSBPViewModel_MembersInjector(
                intentApiProvider
        );
    }

    /**
     * No check on the value, so null can be stored.
     */
    public static void injectIntentApi(
            final PaymentSBPViewModel instance,
            final QuasaViaIntentApi intentApi
    ) {
        instance.intentApi = intentApi;
    }
}
