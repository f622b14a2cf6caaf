/*
 * Receives a PingResponse on success, or an error message on failure.
 */
package net.belnetec.androidsdk.reachability;

public interface PingListener {
    void onPingSucceeded(PingResponse response);

    void onPingFailed(String error);
}
