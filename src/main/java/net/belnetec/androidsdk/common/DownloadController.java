package net.belnetec.androidsdk.common;

/**
 * Watches a download: hears the running total of bytes and may interrupt it.
 */
public interface DownloadController {
    void onBytesDownloaded(long total);

    boolean isInterrupted();
}
