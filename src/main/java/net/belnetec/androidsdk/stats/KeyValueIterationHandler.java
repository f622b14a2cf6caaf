package net.belnetec.androidsdk.stats;

/**
 * Visits one key and its value of an EventDiff.
 */
public interface KeyValueIterationHandler {
    void iteration(String key, Object value);
}
