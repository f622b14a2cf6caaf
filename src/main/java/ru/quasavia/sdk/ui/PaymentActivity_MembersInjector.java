/*
 * Fills the api and intentApi fields of a PaymentActivity from two Dagger providers. create stores
 * the providers, and each injectMembers call asks both for a value and passes them to the static
 * setters, which can also be called directly with other values.
 */
package ru.quasavia.sdk.ui;

import dagger.MembersInjector;
import dagger.internal.Provider;

import ru.quasavia.sdk.api.QuasaViaIntentApi;
import ru.quasavia.sdk.api.QuasaviaApi;

public final class PaymentActivity_MembersInjector implements MembersInjector<PaymentActivity> {

    /**
     * Kept for the injector's whole life; get is called again on every injectMembers call, so each
     * activity receives whatever the provider yields at that moment.
     */
    private final Provider<QuasaviaApi> apiProvider;
    private final Provider<QuasaViaIntentApi> intentApiProvider;

    private PaymentActivity_MembersInjector(
            final Provider<QuasaviaApi> apiProvider,
            final Provider<QuasaViaIntentApi> intentApiProvider
    ) {

        this.apiProvider = apiProvider;
        this.intentApiProvider = intentApiProvider;
    }

    @Override
    public void injectMembers(final PaymentActivity instance) {
        // api is set before intentApi, and neither value is checked, so a null from a provider
        // lands in the field as is.
        injectApi(instance, apiProvider.get());
        injectIntentApi(instance, intentApiProvider.get());
    }

    public static MembersInjector<PaymentActivity> create(
            final Provider<QuasaviaApi> apiProvider,
            final Provider<QuasaViaIntentApi> intentApiProvider
    ) {

        return new PaymentActivity_MembersInjector(apiProvider, intentApiProvider);
    }

    /**
     * Direct field write, so the api field must not be private.
     */
    public static void injectApi(final PaymentActivity instance, final QuasaviaApi api) {
        instance.api = api;
    }

    public static void injectIntentApi(final PaymentActivity instance, final QuasaViaIntentApi intentApi) {
        instance.intentApi = intentApi;
    }
}
