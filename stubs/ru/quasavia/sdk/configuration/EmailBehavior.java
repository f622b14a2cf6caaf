// Stand-in for the ru.quasavia payment SDK (not served here): called members only; answers unpaid.
package ru.quasavia.sdk.configuration;

public enum EmailBehavior {
    REQUIRED
}
