/*
 * Contract for cloud saves. It refreshes an account's save list through a listener, looks saves up
 * by identifier, and creates a missing save or stores a file under an identifier. It also deletes
 * a save, flushes, or clears the local cache. Creating and storing may refuse an identifier with
 * IllegalArgumentException.
 */
package net.belnetec.androidsdk.storage;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import net.belnetec.androidsdk.common.AsyncTaskListener;

/**
 * The game's cloud saves. A null account id stands for the main account.
 */
public interface CloudSaveManager {
    void refreshSaveGameList(UUID accountId, CloudSaveRequestListener listener);

    CloudSave getSaveGame(String identifier);

    CloudSave getSaveGame(String identifier, UUID accountId);

    CloudSave getOrCreateNew(String identifier) throws IllegalArgumentException;

    CloudSave getOrCreateNew(String identifier, UUID accountId) throws IllegalArgumentException;

    List<CloudSave> getSaveGameList(UUID accountId);

    CloudSave put(File file, String identifier, UUID accountId) throws IOException, IllegalArgumentException;

    void delete(CloudSave cloudSave, AsyncTaskListener listener);

    void flush();

    void clearCache();
}
