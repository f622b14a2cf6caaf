package net.belnetec.androidsdk.storage;

/**
 * Progress is in percent of the save's size on the server.
 */
public interface CloudSaveDownloadListener {
    void onDownloadProgress(CloudSave save, float percent);

    void onDownloadSucceeded(CloudSave save);

    void onDownloadFailed(CloudSave save, String error);
}
