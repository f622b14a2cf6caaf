/*
 * Receives the queried products; it has no failure callback.
 */
package net.belnetec.androidsdk.inapp;

public interface QueryProductsListener {
    void onRequestSucceeded(Product[] products);
}
