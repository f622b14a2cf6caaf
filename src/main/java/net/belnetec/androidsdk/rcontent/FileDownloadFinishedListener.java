package net.belnetec.androidsdk.rcontent;

import java.io.File;

/**
 * Progress is in percent of the size the content list declares.
 */
public interface FileDownloadFinishedListener {
    void onDownloadProgress(String title, float percent);

    void onDownloadSucceeded(String title, File file);

    void onDownloadFailed(String title, String errorMessage);
}
