// Stand-in for the ru.quasavia payment SDK (not served here): called members only; answers unpaid.
// Only the excluded ru/quasavia/sdk/ui and viewmodel sources name this type; no built code
// calls a member of it.
package ru.quasavia.sdk.api;

public final class QuasaViaIntentApi {

    private QuasaViaIntentApi() {
    }
}
