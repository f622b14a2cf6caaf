package net.belnetec.androidsdk.rcontent;

/**
 * One item of the game's remote content, cached as a file named by its title.
 */
public interface Content {
    String getTitle();

    ContentType getType();

    boolean latestInCache();

    void download(FileDownloadFinishedListener listener);
}
