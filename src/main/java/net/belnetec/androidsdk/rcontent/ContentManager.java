package net.belnetec.androidsdk.rcontent;

import java.util.UUID;

/**
 * The game's remote content. A null account id stands for the main account.
 */
public interface ContentManager {
    void clearCache();

    void refreshContentList(UUID accountId);

    Content[] getContentList();

    void downloadFileByTitle(String fileTitle, UUID accountId);

    void downloadFileByTitle(String fileTitle, UUID accountId, FileDownloadFinishedListener listener);
}
