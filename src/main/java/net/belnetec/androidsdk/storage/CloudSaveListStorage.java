package net.belnetec.androidsdk.storage;

/**
 * Persists the list of cloud saves after one of them changes.
 */
public interface CloudSaveListStorage {
    void storeCloudSaves();
}
