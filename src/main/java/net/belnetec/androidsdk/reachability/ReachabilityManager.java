/*
 * Ping operations: against the configured server, or against any given URL.
 */
package net.belnetec.androidsdk.reachability;

public interface ReachabilityManager {

    void rslPing(PingListener listener);

    void ping(PingListener listener, String url);

}
