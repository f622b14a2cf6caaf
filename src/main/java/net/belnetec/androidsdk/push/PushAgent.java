/*
 * Subscribes to and unsubscribes from push channels, with or without a listener, and exposes the
 * channels and the push token.
 */
package net.belnetec.androidsdk.push;

public interface PushAgent {
    void subscribe(String[] channels);

    void subscribe(String[] channels, SubscribeUnsubscribeListener listener);

    void unsubscribe(String[] channels);

    void unsubscribe(String[] channels, SubscribeUnsubscribeListener listener);

    String[] getChannels();

    String getPushToken();
}
