/*
 * Receives the refreshed saves as an array, or an error message.
 */
package net.belnetec.androidsdk.storage;

public interface CloudSaveRequestListener {
    void onQuerySucceeded(CloudSave[] saves);

    void onQueryFailed(String error);
}
