/*
 * Supplies a SelectPaymentMethodViewModel with its intentApi from one Dagger provider. create
 * stores the provider in a new injector, and injectMembers fetches a value on each call and passes
 * it to the static injectIntentApi, which can also be called directly.
 */
package ru.quasavia.sdk.viewmodel;

import dagger.MembersInjector;
import dagger.internal.Provider;

import ru.quasavia.sdk.api.QuasaViaIntentApi;

public final class SelectPaymentMethodViewModel_MembersInjector implements MembersInjector<SelectPaymentMethodViewModel> {

    private final Provider<QuasaViaIntentApi> intentApiProvider;

    private SelectPaymentMethodViewModel_MembersInjector(
            final Provider<QuasaViaIntentApi> intentApiProvider
    ) {
        this.intentApiProvider = intentApiProvider;
    }

    /**
     * Any exception from the provider's get propagates, and the field is then left unchanged.
     */
    @Override
    public void injectMembers(final SelectPaymentMethodViewModel instance) {
        injectIntentApi(instance, intentApiProvider.get());
    }

    public static MembersInjector<SelectPaymentMethodViewModel> create(
            final Provider<QuasaViaIntentApi> intentApiProvider
    ) {
        return new SelectPaymentMethodViewModel_MembersInjector(
                intentApiProvider
        );
    }

    /**
     * Overwrites the field with no null check, so the field must not be private.
     */
    public static void injectIntentApi(
            final SelectPaymentMethodViewModel instance,
            final QuasaViaIntentApi intentApi
    ) {
        instance.intentApi = intentApi;
    }
}
