/*
 * Contract for recording analytics: session start, end, pause and resume, custom events, and timed
 * events started and ended by name. It also records item purchases with their price and currency.
 * Each kind has an overload that takes a JSONObject of extra properties, and flush asks for the
 * events not yet sent.
 */
package net.belnetec.androidsdk.stats;

import org.json.JSONObject;

/**
 * Records the game's session and custom events; they reach the server in packs.
 */
public interface EventTracker {
    void sessionStart();

    void sessionStart(JSONObject props);

    void sessionEnd();

    void sessionEnd(JSONObject props);

    void sessionPause();

    void sessionPause(JSONObject props);

    void sessionResume();

    void sessionResume(JSONObject props);

    void customEvent(String name);

    void customEvent(String name, JSONObject props);

    void timedEventStart(String name);

    void timedEventStart(String name, JSONObject props);

    void timedEventEnd(String name);

    void timedEventEnd(String name, JSONObject props);

    void itemPurchased(String itemId, String transactionId, float price, String currency);

    void itemPurchased(String itemId, String transactionId, float price, String currency, JSONObject props);

    void flush();
}
