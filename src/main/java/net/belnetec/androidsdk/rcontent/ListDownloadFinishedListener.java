/*
 * Receives the downloaded content list, or an error message on failure.
 */
package net.belnetec.androidsdk.rcontent;

public interface ListDownloadFinishedListener {
    void onDownloadSucceeded(Content[] list);

    void onDownloadFailed(String errorMessage);
}
