/*
 * Gives a PaymentCardProcessViewModel its api and intentApi dependencies from two Dagger
 * providers. create captures both providers in a new injector; injectMembers then pulls one value
 * from each and writes them through the two static setters, which work without an injector
 * instance.
 */
package ru.quasavia.sdk.viewmodel;

import dagger.MembersInjector;
import dagger.internal.Provider;

import ru.quasavia.sdk.api.QuasaViaIntentApi;
import ru.quasavia.sdk.api.QuasaviaApi;

public final class PaymentCardProcessViewModel_MembersInjector implements MembersInjector<PaymentCardProcessViewModel> {

    /**
     * Neither provider is called until injectMembers runs, so building the injector creates no
     * dependencies.
     */
    private final Provider<QuasaviaApi> apiProvider;
    private final Provider<QuasaViaIntentApi> intentApiProvider;

    private PaymentCardProcessViewModel_MembersInjector(
            final Provider<QuasaviaApi> apiProvider,
            final Provider<QuasaViaIntentApi> intentApiProvider
    ) {
        this.apiProvider = apiProvider;
        this.intentApiProvider = intentApiProvider;
    }

    @Override
    public void injectMembers(final PaymentCardProcessViewModel instance) {
        // Writes api first and intentApi second; if the second provider throws, api is already set
        // and intentApi keeps its old value.
        injectApi(instance, apiProvider.get());
        injectIntentApi(instance, intentApiProvider.get());
    }

    public static MembersInjector<PaymentCardProcessViewModel> create(
            final Provider<QuasaviaApi> apiProvider,
            final Provider<QuasaViaIntentApi> intentApiProvider
    ) {
        return new PaymentCardProcessViewModel_MembersInjector(apiProvider, intentApiProvider);
    }

    /**
     * Assigns the field directly, which needs api to be reachable from this package.
     */
    public static void injectApi(
            final PaymentCardProcessViewModel instance,
            final QuasaviaApi api
    ) {
        instance.api = api;
    }

    public static void injectIntentApi(
            final PaymentCardProcessViewModel instance,
            final QuasaViaIntentApi intentApi
    ) {
        instance.intentApi = intentApi;
    }
}
