package net.belnetec.androidsdk.storage;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import net.belnetec.androidsdk.common.AsyncTaskListener;

/**
 * One save of the game, kept in a local cache file and as a copy on the server.
 */
public interface CloudSave {
    String getIdentifier();

    Date getModified();

    long getSize();

    String getRemoteHash();

    boolean latestInCache();

    boolean uploadedToServer();

    File getFile();

    String getFilePath();

    void updateFromFile(File file) throws IOException;

    void upload(AsyncTaskListener callback);

    void forceUpload(AsyncTaskListener callback);

    void download(CloudSaveDownloadListener listener);

    void forceDownload(CloudSaveDownloadListener listener);

    void setCacheModified();
}
