/*
 * Sets the intentApi field of a PaymentAltPayViewModel from one Dagger provider. create wraps the
 * provider, and each injectMembers call fetches a value and hands it to the static
 * injectIntentApi, which other code may also call with a value of its own.
 */
package ru.quasavia.sdk.viewmodel;

import dagger.MembersInjector;
import dagger.internal.Provider;

import ru.quasavia.sdk.api.QuasaViaIntentApi;

public final class PaymentAltPayViewModel_MembersInjector implements MembersInjector<PaymentAltPayViewModel> {

    private final Provider<QuasaViaIntentApi> intentApiProvider;

    private PaymentAltPayViewModel_MembersInjector(
        final Provider<QuasaViaIntentApi> intentApiProvider
    ) {
        this.intentApiProvider = intentApiProvider;
    }

    @Override
    public void injectMembers(final PaymentAltPayViewModel instance) {
        injectIntentApi(instance, intentApiProvider.get());
    }

    public static MembersInjector<PaymentAltPayViewModel> create(
        final Provider<QuasaViaIntentApi> intentApiProvider
    ) {
        return new PaymentAltPayViewModel_MembersInjector(intentApiProvider);
    }

    /**
     * A plain assignment with no null check; it replaces any value set earlier.
     */
    public static void injectIntentApi(
        final PaymentAltPayViewModel instance,
        final QuasaViaIntentApi intentApi
    ) {
        instance.intentApi = intentApi;
    }
}
