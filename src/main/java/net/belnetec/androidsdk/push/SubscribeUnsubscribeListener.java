package net.belnetec.androidsdk.push;

/**
 * The message of a failure may be null.
 */
public interface SubscribeUnsubscribeListener {
    void onOperationSucceeded(String[] channels);

    void onOperationFailed(String[] channels, String message);
}
